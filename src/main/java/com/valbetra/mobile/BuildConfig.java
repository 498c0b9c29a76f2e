package com.valbetra.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.valbetra.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 296999902;
  public static final String VERSION_NAME = "24.09.2";
}
