package com.beltevik.sdk.share;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLED = false;
  public static final String BUILD_TYPE = "release";
  public static final String PACKAGE_NAME = "com.beltevik.sdk.share";
}
