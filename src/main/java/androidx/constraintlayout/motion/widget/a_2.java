package androidx.constraintlayout.motion.widget;

import android.content.Context;

import app.capture.AppCaptureSession;

/** The deferred start of a capture: prepares its virtual display, then starts the app there. */
public final class a_2 implements Runnable {
  public final AppCaptureSession capture;
  public final Context context;

  /** The kind tells deferred jobs apart; the capture start, 5, is the only one posted. */
  public a_2(int kind, AppCaptureSession capture, Context context) {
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
