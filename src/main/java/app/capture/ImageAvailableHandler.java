/*
 * Forwards each new frame of a capture session: the latest image is taken from the reader, turned
 * into a bitmap by the session, closed, and then sent with the session's package name to the
 * session's listener.
 */
package app.capture;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.RemoteException;

import logging.Logger;

public final class ImageAvailableHandler implements ImageReader.OnImageAvailableListener {
  /** The session handled by this handler */
  public final AppCaptureSession capture;

  public ImageAvailableHandler(AppCaptureSession capture) {
    this.capture = capture;
  }

  @Override
  public final void onImageAvailable(ImageReader imageReader) {
    // Older queued frames are dropped here, and a null result means no frame is ready, so nothing
    // is sent.
    Image image = imageReader.acquireLatestImage();
    if (image != null) {
      // Stays null when the conversion throws or declines the image, and the listener then gets
      // null.
      Bitmap bitmap = null;
      try {
        bitmap = capture.convertToBitmap(image);
      } catch (IllegalStateException e) {
        Logger.error("b", "onImageAvailable image error " + capture.describe(), e);
      } finally {
        // Closing the image frees its slot in the reader, also when the conversion failed.
        image.close();
      }
      // A remote failure is logged and dropped so the reader callback carries on.
      try {
        capture.listener.onImageAvailable(bitmap, capture.packageName);
      } catch (RemoteException e) {
        Logger.error("b", "Catch Exception.", e);
      }
    }
  }
}
