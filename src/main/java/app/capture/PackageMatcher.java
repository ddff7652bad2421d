/*
 * Tests whether a capture session belongs to a given package by exact string comparison; the
 * capture manager uses it to pick the sessions it stops.
 */
package app.capture;

import java.util.function.Predicate;

public final class PackageMatcher implements Predicate<AppCaptureSession> {
  public final String packageName;
  public final int kind;

  public PackageMatcher(String packageName, int kind) {
    this.kind = kind;
    this.packageName = packageName;
  }

  @Override
  public final boolean test(AppCaptureSession session) {
      // Every kind value, listed or not, runs the same comparison, so the kind never changes the
      // result; a null session package name gives false.
      return switch (kind) {
          case 0 -> packageName.equals(session.packageName);
          case 1 -> packageName.equals(session.packageName);
          case 2 -> packageName.equals(session.packageName);
          case 3 -> packageName.equals(session.packageName);
          case 4 -> packageName.equals(session.packageName);
          case 5 -> packageName.equals(session.packageName);
          default -> packageName.equals(session.packageName);
      };
  }
}
