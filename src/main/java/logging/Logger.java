package logging;

import android.util.Log;

/** The app's log, written through {@link Log} under the caller's tag. */
public final class Logger {
  private Logger() {}

  /** Writes a message at the given {@link Log} priority. Note the message comes before the tag. */
  public static void log(int priority, String message, String tag) {
    Log.println(priority, tag, message);
  }

  public static void info(String tag, String message) {
    log(Log.INFO, message, tag);
  }

  public static void debug(String tag, String message) {
    log(Log.DEBUG, message, tag);
  }

  public static void warn(String tag, String message) {
    log(Log.WARN, message, tag);
  }

  public static void error(String tag, String message) {
    log(Log.ERROR, message, tag);
  }

  public static void error(String tag, String message, Throwable thrown) {
    Log.e(tag, message, thrown);
  }

  public static void logException(String tag, String message, Exception exception) {
    error(tag, message, exception);
  }
}
