/*
 * Holds the pixel width and height and the density of a screen or a capture; width and height may
 * be changed later, and all three are logged on creation.
 */
package app.capture;

import logging.Logger;

public final class ScreenMetrics {
  public final int densityDpi;
  public int width;
  public int height;

  public ScreenMetrics(int width, int height, int densityDpi) {
    this.width = width;
    this.height = height;
    this.densityDpi = densityDpi;

    Logger.info("c",
            "constructor"
            + "\n" + "screenWidthPx: " + this.width
            + "\n" + "screenHeightPx: " + this.height
            + "\n" + "screenDensityDpi: " + densityDpi);
  }
}
