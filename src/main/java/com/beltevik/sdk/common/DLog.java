package com.beltevik.sdk.common;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltevik.sdk.common.internal.coroutines.LogConfig;
import com.beltevik.sdk.common.internal.coroutines.XorCodec;

import proguard.KeepLib;

/** Logging class - writes to logcat and forwards messages to the registered listeners. */
public class DLog {

  private static final String tag = "FyuseSDK";
  public static final boolean verbose = false;
  private static final boolean enabled = LogConfig.enabled;
  private static LogListener listener;
  /**
   * With verbose false this is always false, so debug calls never write to logcat and reach only
   * the sink.
   */
  private static final boolean debugEnabled = verbose && LogConfig.debugEnabled;
  private static final boolean infoEnabled = verbose || LogConfig.infoEnabled;
  private static final boolean warnEnabled = verbose || LogConfig.warnEnabled;
  private static final boolean errorEnabled = verbose || LogConfig.errorEnabled;
  private static boolean infoLoggingEnabled;

  private static String formatMessage(String prefix, String message) {
    return " [" + prefix + "]: " + message;
  }

  /**
   * Formats the message and forwards it to the listeners; returns the body unchanged when logging
   * is disabled.
   */
  private static String formatAndDispatch(
      final String prefix, final String message, final String body, final Throwable tr) {
    // When logging is disabled, neither listener is called and the unformatted body comes back.
    if (!enabled) return body;
    // The message parameter carries the caller's tag, so ("Cam", "ready") gives " [Cam]: ready".
    final String messageVal = formatMessage(message, body);
    // Read once into a local so a concurrent setListener cannot null it between the check and the
    // call.
    final LogListener listener = DLog.listener;
    if (listener != null) {
      listener.log(prefix, messageVal);
    }
    notifySink(prefix, messageVal, tr);
    return messageVal;
  }

  private static String joinArgs(Object[] args) {
    StringBuilder builder = new StringBuilder();
    // No separator is added, and null elements append as "null", so ("a", 1, null) gives "a1null".
    for (Object arg : args) {
      builder.append(arg);
    }
    return builder.toString();
  }

  /**
   * Emits a debug message
   */
  public static void debug(final String classOfT, final String value, Throwable tr) {
    if (enabled && debugEnabled && value != null) {
      Log.d(tag, formatAndDispatch("D", classOfT, value, tr));
    } else {
      // This path reaches only the LogConfig sink, never DLog.listener, and ignores enabled.
      notifySink("D", formatMessage(classOfT, value), tr);
    }
  }

  /**
   * Emits a debug message
   */
  public static void debug(final String classOfT, Throwable tr, Object... values) {
    // A null array logs nothing at all.
    if (values != null) {
      final String logValue = joinArgs(values);
      debug(classOfT, logValue, tr);
    }
  }

  /**
   * Emits a debug message
   */
  public static void debug(final String classOfT, Object... values) {
    if (values != null) {
      final String logValue = joinArgs(values);
      debug(classOfT, logValue, null);
    }
  }

  /**
   * Emits a debug message
   */
  public static void debug(final String classOfT, final String value) {
    debug(classOfT, value, null);
  }

  /** An exception, logged as an error. */
  public static void exception(final String classOfT, final String message, Throwable tr) {
    error(classOfT, message, tr);
  }

  /**
   * Emits an error message
   */
  public static void error(final String classOfT, final String message, Throwable tr) {
    if (enabled && errorEnabled && message != null) {
      // Only error passes the throwable to logcat; the other levels give it to the sink alone.
      Log.e(tag, formatAndDispatch("E", classOfT, message, tr), tr);
    } else {
      // A line skipped for logcat still reaches both listeners while logging is enabled.
      formatAndDispatch("E", classOfT, message, tr);
    }
  }

  /**
   * Emits an error message
   */
  public static void error(final String classOfT, final String message) {
    error(classOfT, message, null);
  }

  /**
   * Emits an error message with the value encoded into the message
   */
  public static void errorFormatted(String classOfT, String message, String value) {
    errorFormatted(classOfT, message, value, null);
  }

  public static void errorFormatted(String classOfT, String message, String value, @Nullable Throwable tr) {
    // The message needs one format specifier, which the encoded value wrapped in // fills.
    error(classOfT, String.format(message, "//" + XorCodec.encodeWithVersion(value) + "//"), tr);
  }


  /**
   * Emits an info message with the value encoded into the message
   */
  public static void infoFormatted(String classOfT, String message, String value, @Nullable Throwable tr) {
    info(classOfT, String.format(message, "//" + XorCodec.encodeWithVersion(value) + "//"), tr);
  }

  /**
   * Emits an info message
   */
  public static void info(final String classOfT, final String message, Throwable tr) {
    // enableInfoLogging can turn info on at run time even when the config leaves it off.
    if (enabled && (infoEnabled || infoLoggingEnabled) && message != null) {
      Log.i(tag, formatAndDispatch("I", classOfT, message, tr));
    } else {
      formatAndDispatch("I", classOfT, message, tr);
    }
  }

  /**
   * Emits an info message
   */
  public static void info(final String classOfT, final String message) {
    info(classOfT, message, null);
  }

  /**
   * Emits a warning message with the value encoded into the message
   */
  public static void warnFormatted(String classOfT, String message, String value, @Nullable Throwable tr) {
    warn(classOfT, String.format(message, "//" + XorCodec.encodeWithVersion(value) + "//"), tr);
  }

  private static void notifySink(String prefix, String message, @Nullable Throwable tr) {
    final LogConfig.LogListener listener = LogConfig.listener;
    if (listener != null) {
      listener.onLog(prefix, message, tr);
    }
  }

  /**
   * Emits a warning message
   */
  public static void warn(final String classOfT, final String message) {
    warn(classOfT, message, null);
  }

  /**
   * Emits a warning message
   */
  public static void warn(final String classOfT, final String message, Throwable tr) {
    if (enabled && warnEnabled && message != null) {
      Log.w(tag, formatAndDispatch("W", classOfT, message, tr));
    } else {
      formatAndDispatch("W", classOfT, message, tr);
    }
  }



  // Short names in the style of android.util.Log: d debug, e error, w warn.

  public static void d(String classOfT, String message) { debug(classOfT, message, null); }

  public static void d(String classOfT, String message, Throwable tr) { debug(classOfT, message, tr); }

  public static void e(String classOfT, String message) { error(classOfT, message, null); }

  public static void e(String classOfT, String message, Throwable tr) { error(classOfT, message, tr); }

  public static void w(String classOfT, String message) { warn(classOfT, message, null); }

  public static void w(String classOfT, String message, Throwable tr) { warn(classOfT, message, tr); }

  @KeepLib
  public static void enableInfoLogging(boolean enabled) {
    DLog.infoLoggingEnabled = enabled;
  }

  /**
   * Only one listener is held; a later call replaces it, and null stops forwarding.
   */
  @KeepLib
  public static void setListener(LogListener listener) {
    DLog.listener = listener;
  }

  @KeepLib
  public interface LogListener {
    /**
     * The prefix is the level letter, and the message already has the " [tag]: " form.
     */
    void log(@NonNull String prefix, @NonNull String message);
  }
}
