package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galsanex.devices.android.mirza_appcapture.aidl.IAppCaptureBinder;
import com.galsanex.devices.android.mirza_appcapture.aidl.IOnAppImageAvailableListener;
import com.galsanex.devices.android.mirza_appcapture.appcapture.AppCaptureService;
import com.galsanex.devices.android.mirza_appcapture.appcapture.AppCaptureServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.capture.AppCaptureManager;

/**
 * A client of the capture service, run under Robolectric as its host:
 * {@code mvn -q test -Dtest=CaptureServiceExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureServiceExample {
  @Test
  public void captureAnApp() throws Exception {
    // Sends Robolectric's log output to stdout, so the service's log lines appear between the
    // printed results.
    ShadowLog.stream = System.out;
    // The host's part: a device with an app to capture, and the service created and bound.
    Application app = RuntimeEnvironment.getApplication();
    String target = "com.example.game";
    AppCaptureServiceTest.installApp(app, target);
    IAppCaptureBinder binder = IAppCaptureBinder.Stub.asInterface(
        Robolectric.buildService(AppCaptureService.class).create().get().onBind(new Intent()));

    // The client's part.
    boolean started = binder.startAppCapture(target, "example", 640, 360, new IOnAppImageAvailableListener.Default());
    System.out.println("startAppCapture: " + started);
    System.out.println("hasCaptureStarted: " + binder.hasCaptureStarted(target));
    // Reads the first capture the manager holds; get(0) throws if the start recorded none.
    System.out.println("display id: " + AppCaptureManager.instance.captures.get(0).getDisplayId());
    // Takes the next activity start Robolectric recorded on the application; it is null when
    // nothing was started, and the next line would then throw.
    Intent proxy = shadowOf(app).getNextStartedActivity();
    System.out.println("started on it: " + proxy.getComponent().getShortClassName()
        + " carrying " + proxy.<Intent>getParcelableExtra("launch_intent").getComponent().flattenToShortString());
    binder.stopAppCapture(target);
    System.out.println("hasCaptureStarted after stop: " + binder.hasCaptureStarted(target));
  }
}
