package input;

import android.hardware.input.InputManager;
import android.view.InputEvent;

import java.lang.reflect.Method;

import logging.Logger;

/** Injects input events into a display through the framework's hidden input calls. */
public final class InputInjector {
  /** The hidden mode that queues the event and answers at once, so no binder thread waits. */
  public static final int INJECT_INPUT_EVENT_MODE_ASYNC = 0;

  public final InputManager inputManager;

  /** The hidden {@code InputEvent.setDisplayId(int)}; null where the platform lacks it. */
  public final Method setDisplayIdMethod;

  /** The hidden {@code InputManager.injectInputEvent(InputEvent, int)}; null where missing. */
  public final Method injectInputEventMethod;

  public InputInjector(InputManager inputManager) {
    this.inputManager = inputManager;
    this.setDisplayIdMethod = find(InputEvent.class, "setDisplayId", int.class);
    this.injectInputEventMethod = find(InputManager.class, "injectInputEvent", InputEvent.class, int.class);
  }

  private static Method find(Class<?> owner, String name, Class<?>... parameterTypes) {
    try {
      return owner.getMethod(name, parameterTypes);
    } catch (NoSuchMethodException e) {
      Logger.logException("a", "Not found " + name, e);
      return null;
    }
  }

  /**
   * Hands the event to the input manager.
   *
   * @return the input manager's answer, or false when the call could not be made
   */
  public final boolean injectInputEvent(InputEvent event) {
    try {
      return (Boolean) injectInputEventMethod.invoke(inputManager, event, INJECT_INPUT_EVENT_MODE_ASYNC);
    } catch (ReflectiveOperationException | RuntimeException e) {
      Logger.logException("a", "Catch Exception.", e);
      return false;
    }
  }
}
