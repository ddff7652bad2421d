package com.galsanex.devices.android.mirza_appcapture.appcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManagerGlobal;
import android.media.Image;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.galsanex.devices.android.mirza_appcapture.ProxyActivity;
import com.galsanex.devices.android.mirza_appcapture.aidl.IAppCaptureBinder;
import com.galsanex.devices.android.mirza_appcapture.aidl.IOnAppImageAvailableListener;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMotionEvent;
import org.robolectric.shadows.ShadowActivity;

import app.capture.AppCaptureManager;
import app.capture.AppCaptureSession;
import config.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppCaptureServiceTest.FrameShadow.class, AppCaptureServiceTest.DisplayIdShadow.class})
public class AppCaptureServiceTest {
  static final String TARGET = "com.example.target";
  static final String OTHER = "com.example.other";

  Application app;
  ServiceController<AppCaptureService> controller;
  IAppCaptureBinder binder;
  final List<Bitmap> frames = new ArrayList<>();
  final IOnAppImageAvailableListener listener = new IOnAppImageAvailableListener.Stub() {
    @Override
    public void onApplicationStopped(String s) {}

    @Override
    public void onImageAvailable(Bitmap bitmap, String s) {
      frames.add(bitmap);
    }
  };

  /** Installs an app with a launcher activity, as the device would have it. */
  public static void installApp(Application app, String packageName) {
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
  }

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    installApp(app, TARGET);
    installApp(app, OTHER);
    controller = Robolectric.buildService(AppCaptureService.class).create();
    binder = IAppCaptureBinder.Stub.asInterface(controller.get().onBind(new Intent()));
  }

  @After
  public void tearDown() {
    FeatureFlags.getInstance().deferredStart = false;
  }

  List<AppCaptureSession> sessions() {
    return AppCaptureManager.instance.captures;
  }

  @Test
  public void startLaunchesTheAppOnAVirtualDisplayOfTheGivenSize() throws Exception {
    assertTrue(binder.startAppCapture(TARGET, "cap", 200, 300, listener));

    AppCaptureSession session = sessions().get(0);
    assertEquals(1, sessions().size());
    assertEquals(200, session.imageReader.getWidth());
    assertEquals(300, session.virtualDisplay.getDisplay().getHeight());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(ProxyActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(session.getDisplayId().intValue(), started.getIntExtra("launch_display", -1));
    Intent launch = started.getParcelableExtra("launch_intent");
    assertEquals(TARGET + ".Main", launch.getComponent().getClassName());
  }

  @Test
  public void negativeSizeTakesTheDefaultDisplays() throws Exception {
    assertTrue(binder.startAppCapture(TARGET, "cap", -1, -1, listener));

    assertEquals(320, sessions().get(0).metrics.width);
    assertEquals(470, sessions().get(0).metrics.height);
  }

  @Test
  public void appWithoutLauncherIsRefusedAndReleased() throws Exception {
    assertFalse(binder.startAppCapture("com.example.missing", "cap", 200, 300, listener));

    assertTrue(sessions().isEmpty());
    assertEquals(1, app.getSystemService(DisplayManager.class).getDisplays().length);
  }

  @Test
  public void deferredStartLaunchesOnTheMainLooperLater() throws Exception {
    FeatureFlags.getInstance().deferredStart = true;
    assertTrue(binder.startAppCapture(TARGET, "cap", 200, 300, listener));
    assertNull(sessions().get(0).virtualDisplay);
    assertNull(shadowOf(app).peekNextStartedActivity());

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

    assertNotNull(sessions().get(0).virtualDisplay);
    assertEquals(ProxyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  /** Through the proxy that a client in another process holds, so through transact and onTransact. */
  @Test
  public void clientThroughTheProxySeesCapturesStartAndStop() throws Exception {
    IAppCaptureBinder client = new IAppCaptureBinder.Stub.Proxy(binder.asBinder());
    assertTrue(client.startAppCapture(TARGET, "cap", 200, 300, listener));
    assertTrue(client.startAppCapture(TARGET, "second", 200, 300, listener));
    assertTrue(client.startAppCapture(OTHER, "cap", 200, 300, listener));
    assertTrue(client.hasCaptureStarted(TARGET));
    assertTrue(client.isAlreadyLaunchedInVirtualDisplay(TARGET));
    assertFalse(client.hasCaptureStarted("com.example.missing"));
    assertFalse(client.isAlreadyLaunchedInVirtualDisplay("com.example.missing"));
    assertEquals(listener, sessions().get(0).listener);
    assertEquals(300, sessions().get(0).metrics.height);
    AppCaptureSession other = sessions().get(2);

    client.stopAppCapture(TARGET);

    assertFalse(client.hasCaptureStarted(TARGET));
    assertEquals(List.of(other), sessions());
    assertNotNull(other.virtualDisplay);
    controller.destroy();
    assertNull(other.virtualDisplay);
    assertNull(other.imageReader);
  }

  @Test
  public void proxyActivityStartsTheCarriedIntentOnTheCarriedDisplay() {
    Intent launch = new Intent().setClassName(TARGET, TARGET + ".Main");
    Intent intent = new Intent(app, ProxyActivity.class)
        .putExtra("launch_package", TARGET).putExtra("launch_intent", launch).putExtra("launch_display", 7);

    Activity proxy = Robolectric.buildActivity(ProxyActivity.class, intent).create().get();

    ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
    assertEquals(launch.getComponent(), started.intent.getComponent());
    assertEquals(7, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
    assertTrue(proxy.isFinishing());
  }

  /** Gives a frame's pixels the way the display would; Robolectric's images have no planes. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class FrameShadow extends ShadowImageReader.ShadowSurfaceImage {
    static ByteBuffer pixels;
    static int rowStride;

    @Implementation
    protected Image.Plane[] getPlanes() {
      if (pixels == null) throw new IllegalStateException("Image is already closed");
      return new Image.Plane[] {new Image.Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 4; }
        @Override public ByteBuffer getBuffer() { return pixels; }
      }};
    }
  }

  /** Draws into the session's reader, which makes it deliver a frame on the main looper. */
  static void drawFrame(AppCaptureSession session) {
    Surface surface = session.imageReader.getSurface();
    Canvas canvas = surface.lockCanvas(null);
    surface.unlockCanvasAndPost(canvas);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void framesReachTheClientAsBitmaps() throws Exception {
    binder.startAppCapture(TARGET, "cap", 2, 2, listener);
    // Two rows of two RGBA pixels, each row padded to 12 bytes.
    byte[] rows = {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 9, 10, 11, 12, 13, 14, 15, 16, 0, 0, 0, 0};
    FrameShadow.pixels = ByteBuffer.wrap(rows);
    FrameShadow.rowStride = 12;

    drawFrame(sessions().get(0));

    Bitmap bitmap = frames.get(0);
    assertEquals(2, bitmap.getWidth());
    assertEquals(2, bitmap.getHeight());
    ByteBuffer copied = ByteBuffer.allocate(16);
    bitmap.copyPixelsToBuffer(copied);
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, copied.array());
  }

  @Test
  public void refusedFrameStillCallsTheListenerWithNull() throws Exception {
    binder.startAppCapture(TARGET, "cap", 2, 2, listener);
    AppCaptureSession session = sessions().get(0);
    session.releaseVirtualDisplay();

    drawFrame(session);

    assertEquals(1, frames.size());
    assertNull(frames.get(0));
  }

  @Test
  public void failedConversionsStillFreeTheReadersSlots() throws Exception {
    binder.startAppCapture(TARGET, "cap", 1, 1, listener);
    FrameShadow.pixels = null;
    for (int i = 0; i < 3; i++) drawFrame(sessions().get(0));
    FrameShadow.pixels = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
    FrameShadow.rowStride = 4;

    drawFrame(sessions().get(0));

    assertEquals(4, frames.size());
    assertNull(frames.get(2));
    assertEquals(1, frames.get(3).getWidth());
  }

  @Test
  public void updateCaptureSizeResizesOnlyThatPackagesCaptures() throws Exception {
    binder.startAppCapture(TARGET, "cap", 200, 300, listener);
    binder.startAppCapture(OTHER, "cap", 200, 300, listener);
    AppCaptureSession session = sessions().get(0);

    binder.updateCaptureSize(TARGET, 120, -1);

    assertEquals(120, session.imageReader.getWidth());
    assertEquals(470, session.imageReader.getHeight());
    assertEquals(session.imageReader.getSurface(), session.virtualDisplay.getSurface());
    assertEquals(120, session.virtualDisplay.getDisplay().getWidth());
    assertEquals(200, sessions().get(1).imageReader.getWidth());
  }

  @Test
  public void updateCaptureSizeSkipsASessionWithoutDisplay() throws Exception {
    binder.startAppCapture(TARGET, "cap", 200, 300, listener);
    AppCaptureSession session = sessions().get(0);
    session.releaseVirtualDisplay();

    binder.updateCaptureSize(TARGET, 120, 100);

    assertEquals(200, session.imageReader.getWidth());
  }

  @Test
  public void toggleAppOrientationRestartsWithSwappedSize() throws Exception {
    binder.startAppCapture(TARGET, "cap", 200, 300, listener);

    binder.toggleAppOrientation(TARGET);

    assertEquals(1, sessions().size());
    AppCaptureSession session = sessions().get(0);
    assertEquals(300, session.imageReader.getWidth());
    assertEquals(200, session.imageReader.getHeight());
    assertEquals("cap", session.displayName);
    assertEquals(listener, session.listener);
  }

  /** Keeps a motion event's display id, which Robolectric's events drop. */
  @Implements(MotionEvent.class)
  public static class DisplayIdShadow extends ShadowMotionEvent {
    static final Map<Long, Integer> displayIds = new HashMap<>();

    @Implementation
    protected static void nativeSetDisplayId(long nativePtr, int displayId) {
      displayIds.put(nativePtr, displayId);
    }

    @Implementation
    protected static int nativeGetDisplayId(long nativePtr) {
      return displayIds.getOrDefault(nativePtr, 0);
    }
  }

  /** Stands in for the system's input service behind InputManagerGlobal. */
  static class RecordingInputService extends IInputManager.Default {
    final List<MotionEvent> events = new ArrayList<>();

    @Override
    public boolean injectInputEventToTarget(InputEvent event, int mode, int targetUid) {
      events.add((MotionEvent) event);
      return true;
    }
  }

  @Test
  public void injectedTouchIsScaledToTheCaptureOnItsDisplay() throws Exception {
    RecordingInputService inputService = new RecordingInputService();
    Field service = InputManagerGlobal.class.getDeclaredField("mIm");
    service.setAccessible(true);
    service.set(InputManagerGlobal.getInstance(), inputService);
    binder.startAppCapture(TARGET, "cap", 200, 300, listener);
    MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.5f, 0.25f, 0);

    assertFalse(binder.injectInputEvent(OTHER, touch));
    assertTrue(inputService.events.isEmpty());
    assertTrue(binder.injectInputEvent(TARGET, touch));

    MotionEvent injected = inputService.events.get(0);
    assertEquals(100f, injected.getX(), 0.01f);
    assertEquals(75f, injected.getY(), 0.01f);
    assertEquals(sessions().get(0).getDisplayId().intValue(), injected.getDisplayId());
  }
}
