package com.beltevik.sdk.ext.carmodeviewer;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.beltevik.sdk.ext.carmodeviewer";

  public static final String BUILD_TYPE = "release";
}
