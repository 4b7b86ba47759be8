package com.beltevik.sdk.viewer.ext.localfyuse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beltevik.sdk.viewer.ext.localfyuse";
  public static final String BUILD_TYPE = "release";
}
