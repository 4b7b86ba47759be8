/*
 * Loads each of the two native libraries at most once per process, checking its flag before and
 * again inside a shared lock. A failed load logs a warning and leaves the flag false, so a later
 * call tries again.
 */
package com.beltevik.sdk.common.ext.util;

import androidx.annotation.Keep;

import com.beltevik.sdk.common.DLog;

import proguard.KeepName;

@KeepName
public class NativeLoader {

  private static Boolean colorHelperLoaded = false, vislibLoaded = false;
  private static final Object LOCK = new Object();

  /**
   * Returns true if the library was already loaded or loads now, and false if loading fails.
   */
  public static Boolean loadColorHelper() {
    if (colorHelperLoaded)
      return true;
    synchronized (LOCK) {
      if (colorHelperLoaded)
        return true;
      try {
        System.loadLibrary("colorhelper");
        return (colorHelperLoaded = true);
      } catch (Exception | UnsatisfiedLinkError e) {
        // UnsatisfiedLinkError is an Error, not an Exception, so it is caught by name.
        DLog.warn(NativeLoader.class.getSimpleName(), "Couldn't load native libraries (1)");
        return false;
      }
    }
  }

  public static void loadVislib() {
    if (vislibLoaded)
      return;
    synchronized (LOCK) {
      if (vislibLoaded)
        return;
      try {
        System.loadLibrary("vislib_jni");
        vislibLoaded = true;
      } catch (Exception | UnsatisfiedLinkError e) {
        DLog.warn(NativeLoader.class.getSimpleName(), "Couldn't load native libraries (2)");
      }
    }
  }

  /**
   * Tries both libraries in turn; the second is still attempted when the first fails.
   */
  @Keep
  public static void load() {
    loadColorHelper();
    loadVislib();
  }
}
