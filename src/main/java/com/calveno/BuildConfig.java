package com.calveno;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calveno";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5109;
  public static final String VERSION_NAME = "6.0.0";
}
