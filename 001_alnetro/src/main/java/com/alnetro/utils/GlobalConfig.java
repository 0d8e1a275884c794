package com.alnetro.utils;

public class GlobalConfig {
  // This is a flag that controls logging
  static boolean s_debugLogging = false;

  // Test-only flags; not meant for normal flows.
  public static int s_forTestIcebergFileSleepMs = 0;
  public static boolean s_forTestIcebergForceV2 = false;

  public static boolean getDebugLogging() {
    return s_debugLogging;
  }

  public static void setDebugLogging(boolean val) {
    s_debugLogging = val;
  }

  /**
   * True when any test flag differs from its default, letting callers detect test-only settings.
   */
  public static boolean hasTestParams() {
    return s_forTestIcebergFileSleepMs != 0 || s_forTestIcebergForceV2;
  }
}
