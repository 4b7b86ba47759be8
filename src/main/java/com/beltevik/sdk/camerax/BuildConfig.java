package com.beltevik.sdk.camerax;

/** Build information of the camerax module. */
public final class BuildConfig {
  public static final boolean debug = false;
  public static final String applicationId = "com.beltevik.sdk.camerax";
  public static final String buildType = "release";
}
