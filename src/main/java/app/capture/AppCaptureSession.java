package app.capture;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;

import com.galsanex.devices.android.mirza_appcapture.ProxyActivity;
import com.galsanex.devices.android.mirza_appcapture.aidl.IOnAppImageAvailableListener;

import java.nio.ByteBuffer;

import logging.Logger;

public final class AppCaptureSession {
  /** Receives the captured frames */
  public final IOnAppImageAvailableListener listener;

  /**
   * Used in log descriptions and in the virtual display name.
   */
  public final String displayName;

  /** The package name */
  public final String packageName;

  /** The metrics to be used for this capture */
  public ScreenMetrics metrics;

  /** Reusable pixel buffer for the bitmap conversion */
  public byte[] pixelBuffer;

  /** The virtual display the target app is launched on */
  public VirtualDisplay virtualDisplay;

  /** The image reader for the virtual display */
  public ImageReader imageReader;

  public static final int NO_FLAGS = 0;

  public AppCaptureSession(String packageName, String displayName, IOnAppImageAvailableListener listener) {
    this.packageName = packageName;
    this.displayName = displayName;
    this.listener = listener;
  }

  /**
   * Method for creating a human-readable description for this CaptureSession
   *
   * @return A well formatted description
   */
  public final String describe() {
    return String.format("%s(%s)", displayName, packageName);
  }

  /**
   * Return the ID "display" of the VirtualDisplay associated with this capture.
   *
   * @return The ID "display" of the VirtualDisplay
   */
  public final Integer getDisplayId() {
    // Null while no virtual display has been prepared or after it was released.
    return (virtualDisplay == null) ? null : (virtualDisplay.getDisplay().getDisplayId());
  }

  /**
   * It is used to set up a virtual display based on the provided parameters.
   *
   * @param context a valid context instance
   */
  public final synchronized void prepareVirtualDisplay(Context context) {
    Logger.info("b", "prepareVirtualDisplay start " + describe());
    if (metrics == null) {
      Logger.error("b", "prepareVirtualDisplay captureMetrics is null");
      return;
    }
    // The display draws into the reader's surface, so prepareImageReader must run first.
    if (imageReader == null) {
      Logger.debug("b", "prepareVirtualDisplay aborted because: imageReader is null.");
      return;
    }
    DisplayManager displayManager = context.getSystemService(DisplayManager.class);
    if (displayManager == null) {
      Logger.debug("b", "prepareVirtualDisplay aborted because: displayManager is null.");
      return;
    }

    // A trusted display with its own focus, which does not take the top focus from the device's
    // own displays.
    int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_TRUSTED
        | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_FOCUS
        | DisplayManager.VIRTUAL_DISPLAY_FLAG_STEAL_TOP_FOCUS_DISABLED;

    virtualDisplay = displayManager.createVirtualDisplay(
            String.format("VirtualDisplay %s", displayName),
            metrics.width,
            metrics.height,
            metrics.densityDpi,
            imageReader.getSurface(),
            flags);

    Logger.info("b", "prepareVirtualDisplay end " + describe());
  }

  /**
   * Method for allocating an image reader based on a captureMetrics instance
   *
   * @param context a valid context object
   */
  @SuppressLint("WrongConstant")
  public final synchronized void prepareImageReader(Context context) {
    Logger.info("b", "prepareImageReader start " + describe());
    if (metrics == null) {
      Logger.error("b", "prepareImageReader captureMetrics is null");
      return;
    }

    // The size must match the virtual display, because both are built from the same metrics.
    imageReader =
        ImageReader.newInstance(
            metrics.width,
            metrics.height,
            PixelFormat.RGBA_8888 /* imageFormat */,
            /* maxImages */ 2);
    // Frames are delivered on the main looper, not on the calling thread.
    imageReader.setOnImageAvailableListener(
        new ImageAvailableHandler(this), new Handler(context.getMainLooper()));
    Logger.info("b", "prepareImageReader end " + describe());
  }

  /** Release the virtual display object associated with the capture session */
  public final synchronized void releaseVirtualDisplay() {
    Logger.debug("b", "release virtual display start.");
    if (virtualDisplay == null) {
      return;
    }
    // The surface is detached before the display is released, so the display no longer draws into
    // it.
    virtualDisplay.getSurface().release();
    virtualDisplay.setSurface(null);
    virtualDisplay.release();
    virtualDisplay = null;

    Logger.debug("b", "release virtual display finish.");
  }

  /** Release the image reader object associated with the capture session */
  public final synchronized void releaseImageReader() {
    Logger.debug("b", "releaseImageReader start.");
    // A missing reader or surface means nothing is left to release.
    if (imageReader == null || imageReader.getSurface() == null) {
      return;
    }
    imageReader.getSurface().release();
    imageReader.close();
    imageReader = null;
    Logger.debug("b", "releaseImageReader end.");
  }

  /**
   * Start target activity on virtual display.
   *
   * @param context a valid context instance
   * @return true if start activity on VD
   */
  public final boolean startActivityOnVirtualDisplay(Context context) {
    synchronized (this) {
      Logger.info("b", "startActivityOnVirtualDisplay start " + describe());
      if (virtualDisplay == null) {
        Logger.warn("b", "No virtualDisplay prepared");
        return false;
      }
      int displayId = virtualDisplay.getDisplay().getDisplayId();
      ActivityManager am = context.getSystemService(ActivityManager.class);
      // Null when the package has no launcher activity, and then nothing is started.
      Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
      if (i == null) {
        Logger.warn("b", "Not found LaunchIntentForPackage");
        return false;
      }
      // Keeps the captured app out of the recents list.
      i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

      if (am.isActivityStartAllowedOnDisplay(context, displayId, i)) {
        try {
          Logger.info("b", "startActivity");
          // The launch goes through a proxy activity that carries the real intent, the package and
          // the display ID.
          Intent launchIntent = new Intent(context, ProxyActivity.class);
          launchIntent.putExtra("launch_package", packageName);
          launchIntent.putExtra("launch_intent", i);
          launchIntent.putExtra("launch_display", displayId);
          // A new task is required because the context may not be an activity. The multiple-task
          // flag allows a separate task per capture.
          launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
          ActivityOptions options = ActivityOptions.makeBasic();
          // The proxy is put on the virtual display so that the target app lands there as well.
          options.setLaunchDisplayId(displayId);
          context.startActivity(launchIntent, options.toBundle());
          return true;
        } catch (ActivityNotFoundException e) {
          Logger.error("b", "Not found context");
          return false;
        } catch (SecurityException e) {
          Logger.error("b", "No permissions for startActivity on VirtualDisplay");
          return false;
        }
      } else {
        Logger.error("b", "Not allowed for startActivity on VirtualDisplay");
        return false;
      }
    }
  }

  /**
   * Convert a given Image object to a Bitmap object. Returns null if the image reader or the
   * virtual display is missing, the image is not RGBA_8888 or it has no planes.
   *
   * @param image a non null Image object
   */
  public final synchronized Bitmap convertToBitmap(Image image) {
    // Returns null after a stop has released the reader or the display, so frames that arrive late
    // are ignored.
    if (imageReader == null) {
      Logger.log(Log.VERBOSE, "convertImageToBitmap imageReader is null", "b");
      return null;
    }

    if (virtualDisplay == null) {
      Logger.log(Log.VERBOSE, "convertImageToBitmap virtualDisplay is null", "b");
      return null;
    }


    final int format = image.getFormat();
    if (format != PixelFormat.RGBA_8888) {
      Logger.log(Log.VERBOSE, "convertImageToBitmap format: " + format, "b");
      return null;
    }

    final Image.Plane[] planes = image.getPlanes();
    if (planes.length == 0) {
      Logger.log(Log.VERBOSE, "convertImageToBitmap no image plane", "b");
      return null;
    }

    final int width = image.getWidth();
    final int height = image.getHeight();
    final int pixelStride = planes[0].getPixelStride();
    final int rowStride = planes[0].getRowStride();
    // Buffer size for tightly packed rows. For example, 1080 x 1920 x 4 gives 8,294,400 bytes.
    final int bytes = width * height * pixelStride;

    // The buffer is only grown and never shrunk, so a smaller frame reuses a larger buffer.
    if (pixelBuffer == null || pixelBuffer.length < bytes) {
      Logger.log(Log.INFO, "alloc new texture bytes=" + bytes, "b");
      pixelBuffer = new byte[bytes];
    }


    ByteBuffer buffer = planes[0].getBuffer();
    for (int i = 0; i < height; i++) {
      // Each row starts at a multiple of rowStride, which can be larger than width * 4 because of
      // padding. Only the pixel bytes are copied.
      buffer.position(i * rowStride);
      buffer.get(pixelBuffer, i * width * 4, width * 4);
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // The RGBA byte order matches ARGB_8888 in memory, so the bytes are copied without conversion.
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixelBuffer));
    return bitmap;
  }

  /** Stop capture, the method is usually called when the Android Activity is no longer active. */
  public final synchronized void stopCapture() {
    Logger.info("b", "stopCapture " + describe());
    // The reader is released before the display that draws into it.
    releaseImageReader();
    releaseVirtualDisplay();

    // Clearing the metrics makes a later prepare call return early until new metrics are set.
    metrics = null;
  }
}
