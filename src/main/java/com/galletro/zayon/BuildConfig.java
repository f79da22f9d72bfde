package com.galletro.zayon;

/**
 * Automatic build config file. This contains build-time values which is used in the project.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.galletro.zayon";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.4.0";
}
