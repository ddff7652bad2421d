package app.capture;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.galsanex.devices.android.mirza_appcapture.aidl.IOnAppImageAvailableListener;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import config.FeatureFlags;
import logging.Logger;

public final class AppCaptureManager {
  public static AppCaptureManager instance;
  public Context context;

  /** List of captured apps */
  public ArrayList<AppCaptureSession> captures;

  /** Metrics used when no explicit size is requested */
  public ScreenMetrics screenMetrics;

  /**
   * Start capturing data of a specific app.
   *
   * @param packageName the package name of the target app
   * @param displayName the display name of the capture session
   * @param callback the callback for receiving data to the client
   * @return true if the capture session was successfully started
   */
  public final boolean startAppCapture(
      String packageName, String displayName, int width, int height, IOnAppImageAvailableListener callback) {
    Logger.log(Log.DEBUG, "startAppCapture start", "f");
    AppCaptureSession capture =
            new AppCaptureSession(
                    packageName, displayName, callback);
    // A negative width or height falls back to the default screen metrics. Zero is passed through
    // as given.
    if (width < 0) {
      width = this.screenMetrics.width;
    }
    if (height < 0) {
      height = this.screenMetrics.height;
    }
    // The density always comes from the default metrics.
    int densityDpi = this.screenMetrics.densityDpi;
    ScreenMetrics screenMetrics = new ScreenMetrics(width, height, densityDpi);

    boolean success;
    synchronized (capture) {
      Logger.log(Log.DEBUG, "startCapture " + capture.describe(), "b");
      capture.metrics = screenMetrics;
      capture.prepareImageReader(context);
      // The deferred path reports success before the display is created or the app is started, so
      // a later failure is not returned here.
      if (FeatureFlags.getInstance().deferredStart) {
        // Finish the start later on the main thread.
        new Handler(context.getMainLooper()).postDelayed(
                new DeferredCaptureStart(capture, context), 100);
        success = true;
      } else {
        capture.prepareVirtualDisplay(context);
        success = capture.startActivityOnVirtualDisplay(context);
      }
    }
    if (success) {
      captures.add(capture);
    } else {
      // A failed start frees the reader and the display at once. The session is never added to the
      // list.
      capture.stopCapture();
    }
    Logger.log(Log.DEBUG, "startAppCapture end " + success, "f");
    return success;
  }

  /**
   * Stop all of the capture sessions whose package name is equal to the given one.
   *
   * @param packageName the package name of the capture for stopping
   */
  public final void stopAppCapture(String packageName) {
    // Matches are copied to a separate list first, because removing them while streaming over the
    // list would fail.
    List<AppCaptureSession> sessions = captures.stream()
            .filter(new PackageMatcher(packageName, 2))
            .collect(Collectors.toList());
    for (AppCaptureSession s : sessions) {
      // Every session with this package name is stopped and removed, and none of the others.
      s.stopCapture();
      captures.remove(s);
    }
  }

}
