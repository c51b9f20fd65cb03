package com.beltevik.fyuse;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.beltevik.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sdk_hw_emui5";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String PLATFORM = "sdk";
}
