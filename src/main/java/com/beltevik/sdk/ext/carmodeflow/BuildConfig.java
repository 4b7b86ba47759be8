package com.beltevik.sdk.ext.carmodeflow;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.beltevik.sdk.ext.carmodeflow";
  public static final String BUILD_TYPE = "release";
}
