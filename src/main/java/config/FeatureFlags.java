package config;

/** Switches read by the capture code. */
public final class FeatureFlags {
  private static final FeatureFlags INSTANCE = new FeatureFlags();

  /** Finish a capture's start later on the main thread instead of within the call. Off by default. */
  public boolean deferredStart;

  public static FeatureFlags getInstance() {
    return INSTANCE;
  }
}
