/*
 * Holds compile-time build constants for the SDK: the debug and strict flags, build type, package
 * name and version identifiers, with no runtime state.
 */
package com.beltevik.sdk.common;

/** Build and version information of the SDK. */
public final class VersionInfo {
  /**
   * Static final primitives and strings are compile-time constants, so Java inlines them into
   * calling code.
   */
  public static final boolean debug = false;
  public static final String packageName = "com.beltevik.sdk.common";
  public static final String buildType = "release";
  public static final String buildTime = "2021-05-18T13:03:08-07:00";
  public static final String gitHash = "9c5c47eaf2e";
  public static final boolean strict = false;
  public static final int versionCode = 20212301;
  public static final String versionName = "2021.2.3";
}
