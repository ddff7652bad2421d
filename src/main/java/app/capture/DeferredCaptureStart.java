package app.capture;

import android.content.Context;

/** The deferred start of a capture: prepares its virtual display, then starts the app there. */
public final class DeferredCaptureStart implements Runnable {
  public final AppCaptureSession capture;
  public final Context context;

  public DeferredCaptureStart(AppCaptureSession capture, Context context) {
    this.capture = capture;
    this.context = context;
  }

  @Override
  public final void run() {
    // Locked as in the immediate start, so that a stop does not run between the two steps.
    synchronized (capture) {
      capture.prepareVirtualDisplay(context);
      capture.startActivityOnVirtualDisplay(context);
    }
  }
}
