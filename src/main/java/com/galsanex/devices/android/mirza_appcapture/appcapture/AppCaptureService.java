package com.galsanex.devices.android.mirza_appcapture.appcapture;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.input.InputManager;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.galsanex.devices.android.mirza_appcapture.aidl.IAppCaptureBinder;
import com.galsanex.devices.android.mirza_appcapture.aidl.IOnAppImageAvailableListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import app.capture.AppCaptureManager;
import app.capture.AppCaptureSession;
import app.capture.PackageMatcher;
import app.capture.ScreenMetrics;

import logging.Logger;

import input.InputInjector;

/**
 * Bound service exposing captureBinder. onCreate installs the static AppCaptureManager.instance
 * and onDestroy clears it, so every binder method first checks for null and returns false or does
 * nothing.
 */
public class AppCaptureService extends Service {
    public static final int DEFAULT_DISPLAY = 0;
    public InputInjector inputInjector;
    public final IAppCaptureBinder.Stub captureBinder = new IAppCaptureBinder.Stub() {
        @Override
        public final boolean hasCaptureStarted(String target) {
            AppCaptureManager manager = AppCaptureManager.instance;
            if (manager == null) return false;
            return manager.captures.stream().anyMatch(new PackageMatcher(target, 0));
        }

        @Override
        public final boolean isAlreadyLaunchedInVirtualDisplay(String destinationApp) {
            AppCaptureManager manager = AppCaptureManager.instance;
            if (manager == null) return false;
            // An app already being captured counts as launched without querying tasks.
            if (manager.captures.stream().anyMatch(new PackageMatcher(destinationApp, 0))) {
                return true;
            }
            boolean launched;
            try {
                // ActivityTaskManager は非公開APIのためリフレクションで呼び出す
                Class<?> activityTaskManager = Class.forName("android.app.ActivityTaskManager");
                Method getTasks = activityTaskManager.getMethod("getTasks", int.class, boolean.class, boolean.class, int.class);
                Object taskManager = activityTaskManager.getMethod("getInstance").invoke(null);
                launched = false;
                for (AppCaptureSession session : manager.captures) {
                    @SuppressWarnings("unchecked")
                    List<ActivityManager.RunningTaskInfo> tasks = (List<ActivityManager.RunningTaskInfo>) getTasks.invoke(taskManager, 1000, Boolean.FALSE, Boolean.FALSE, session.getDisplayId());
                    // Only each display's first listed task is compared. Once any display matches,
                    // later displays cannot reset the result to false.
                    if (!launched && !tasks.isEmpty()) {
                        launched = tasks.get(0).topActivity.getPackageName().equals(destinationApp);
                    }
                    String taskLog = "";
                    for (ActivityManager.RunningTaskInfo info : tasks) {
                        String line = "[Display:" + session.getDisplayId() + "][numActivities:" + info.numActivities + "][baseActivity:"
                                + info.baseActivity + "][topActivity:" + info.topActivity + "][origActivity:"
                                + info.origActivity + "][baseIntent:" + info.baseIntent + "][isRunning:"
                                + info.isRunning + "][taskDescription:" + info.taskDescription + "][taskId:"
                                + info.taskId + "]\n";
                        taskLog = taskLog + line;
                    }
                    Logger.log(Log.DEBUG, "printActivityTask4test(getRunningTasks) " + taskLog, "f");
                }
            } catch (Exception e) {
                Logger.logException("f", "Catch Exception.", e);
                launched = false;
            }
            return launched;
        }

        @Override
        public final boolean injectInputEvent(String targetPackage, InputEvent event) {
            AppCaptureManager manager = AppCaptureManager.instance;
            if (inputInjector == null || manager == null) return false;

            Optional<AppCaptureSession> displaySession = manager.captures.stream().filter(new PackageMatcher(targetPackage, 5)).findFirst();
            Integer displayId = displaySession.isPresent() ? displaySession.get().getDisplayId() : null;
            // Without a session for the package, nothing is injected.
            if (displayId == null) {
                Logger.log(Log.VERBOSE, "Not found display specific app launched.", "AppCaptureService");
                return false;
            }

            InputEvent correctedEvent = event;
            Optional<AppCaptureSession> metricsSession = manager.captures.stream().filter(new PackageMatcher(targetPackage, 4)).findFirst();
            ScreenMetrics appCaptureMetrics = metricsSession.isPresent() ? metricsSession.get().metrics : null;
            if (appCaptureMetrics == null) {
                Logger.log(Log.VERBOSE, "Not found appCaptureMetrics specific app launched.", "AppCaptureService");
                return false;
            }

            if (event instanceof MotionEvent) {
                // 座標をキャプチャのメトリクスでスケーリングする
                MotionEvent motionEvent = MotionEvent.obtain((MotionEvent) event);
                correctedEvent = motionEvent;

                Matrix matrix = new Matrix();
                // Coordinates are multiplied by the capture size, so input is treated as
                // fractions. For example, x 0.5 on a 1080-wide capture becomes 540.
                matrix.setScale(appCaptureMetrics.width, appCaptureMetrics.height);
                motionEvent.transform(matrix);
            }
            Logger.log(Log.INFO, "correctedEvent:" + correctedEvent.toString(), "AppCaptureService");

            Method setDisplayId = inputInjector.setDisplayIdMethod;
            // Without the display-id setter, the event is not injected at all.
            if (setDisplayId == null) return false;
            Logger.log(Log.VERBOSE, String.format("injectInputEvent displayId: %d", displayId), "a");
            try {
                setDisplayId.invoke(correctedEvent, displayId);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failed display-id assignment is only logged, and the event is still injected
                // with whatever display it already carried.
                Logger.logException("a", "Catch Exception.", e);
            }
            return inputInjector.injectInputEvent(correctedEvent);
        }

        @Override
        public final void updateCaptureSize(String targetApp, int width, int height) {
            AppCaptureManager manager = AppCaptureManager.instance;
            if (manager == null) return;

            List<AppCaptureSession> captures = manager.captures.stream().filter(new PackageMatcher(targetApp, 6)).collect(Collectors.toList());

            // A negative width or height falls back to the full screen size taken in onCreate;
            // zero is passed through.
            if (width < 0) width = manager.screenMetrics.width;
            if (height < 0) height = manager.screenMetrics.height;

            for (AppCaptureSession capture : captures) {
                // Density is kept from the session; only the pixel size changes.
                ScreenMetrics targetMetrics = new ScreenMetrics(width, height, capture.metrics.densityDpi);
                // The reader swap happens under the session lock. The display's surface is
                // replaced before the resize, so it never resizes onto the released reader.
                synchronized (capture) {
                    Logger.log(Log.DEBUG, "resizeDisplay start " + capture.describe(), "b");
                    if (capture.imageReader == null) {
                        Logger.log(Log.VERBOSE, "resizeDisplay imageReader is null " + capture.describe(), "b");
                        continue;
                    }
                    if (capture.virtualDisplay == null) {
                        Logger.log(Log.VERBOSE, "resizeDisplay virtualDisplay is null " + capture.describe(), "b");
                        continue;
                    }
                    // Metrics are assigned before prepareImageReader, which is given only the
                    // context.
                    capture.metrics = targetMetrics;
                    capture.releaseImageReader();
                    capture.prepareImageReader(manager.context);
                    capture.virtualDisplay.setSurface(capture.imageReader.getSurface());
                    capture.virtualDisplay.resize(targetMetrics.width, targetMetrics.height, targetMetrics.densityDpi);
                    Logger.log(Log.DEBUG, "resizeDisplay end " + capture.describe(), "b");
                }
            }
        }

        @Override
        public final void toggleAppOrientation(String targetApp) {
            AppCaptureManager manager = AppCaptureManager.instance;
            if (manager == null) return;

            List<AppCaptureSession> captures = manager.captures.stream().filter(new PackageMatcher(targetApp, 1)).collect(Collectors.toList());

            for (AppCaptureSession session : captures) {
                Logger.log(Log.INFO, "toggleAppOrientation start. targetApp: " + session.displayName, "f");
                // The metrics object is kept across the stop and swapped in place. For example,
                // 1080x1920 restarts as 1920x1080 with the same listener, so the client keeps
                // receiving frames.
                ScreenMetrics metrics = session.metrics;
                IOnAppImageAvailableListener listener = session.listener;

                Logger.log(Log.INFO, "stopAppCapture start.", "f");
                manager.stopAppCapture(targetApp);

                Logger.log(Log.INFO, "toggle width and height of capture metrics.", "f");
                int width = metrics.width;
                metrics.width = metrics.height;
                metrics.height = width;

                Logger.log(Log.INFO, "startAppCapture start.", "f");
                manager.startAppCapture(targetApp, session.displayName, metrics.width, metrics.height, listener);
            }
            Logger.log(Log.INFO, "toggleAppOrientation end.", "f");
        }

        @Override
        public final boolean startAppCapture(String packageName, String displayName, int width, int height, IOnAppImageAvailableListener listener) {
            AppCaptureManager manager = AppCaptureManager.instance;
            if (manager == null) return false;
            return manager.startAppCapture(packageName, displayName, width, height, listener);
        }

        @Override
        public final void stopAppCapture(String targetPackage) {
            Logger.debug("AppCaptureService", "stopAppCapture was called. packageName: " + targetPackage);
            AppCaptureManager manager = AppCaptureManager.instance;
            if (manager == null) return;
            manager.stopAppCapture(targetPackage);
        }

    };

    @Override
    public final IBinder onBind(Intent intent) {
        Logger.log(Log.DEBUG, "onBind", "AppCaptureService");
        return captureBinder;
    }

    @Override
    public final void onCreate() {
        Logger.log(Log.DEBUG, "onCreate", "AppCaptureService");
        super.onCreate();
        AppCaptureManager manager = new AppCaptureManager();
        // The instance is published before the display query because the metrics are read through
        // instance.context.
        AppCaptureManager.instance = manager;
        manager.context = this;
        manager.captures = new ArrayList<>();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        AppCaptureManager.instance.context.getSystemService(WindowManager.class).getDefaultDisplay().getMetrics(displayMetrics);
        AppCaptureManager.instance.screenMetrics = new ScreenMetrics(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi);

        inputInjector = new InputInjector(getSystemService(InputManager.class));
    }

    @Override
    public final void onDestroy() {
        Logger.log(Log.DEBUG, "onDestroy", "AppCaptureService");
        super.onDestroy();
        AppCaptureManager manager = AppCaptureManager.instance;
        if (manager == null) return;

        Logger.log(Log.INFO, "stopAppCaptureAll was called.", "f");
        // Every session is stopped before the list is cleared. Nulling the instance afterwards
        // makes later binder calls no-ops.
        manager.captures.forEach(AppCaptureSession::stopCapture);
        manager.captures.clear();
        AppCaptureManager.instance.context = null;
        AppCaptureManager.instance = null;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Logger.info("AppCaptureService", "onUnbind");
        return super.onUnbind(intent);
    }
}
