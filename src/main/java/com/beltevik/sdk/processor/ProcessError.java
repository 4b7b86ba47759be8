/*
 * A fixed set of error constants, each holding a code and a message. withCustomMessage derives a
 * new error with the same code and a longer message. Both equals and hashCode use only the code,
 * so a derived error matches its constant in comparisons and as a hash key.
 */
package com.beltevik.sdk.processor;

import androidx.annotation.NonNull;

import proguard.KeepPublic;

/**
 * Reason a processing run ended without a result. Errors compare by code, so one carrying a
 * custom message still equals its base error.
 */
@KeepPublic
public final class ProcessError {
  public static final ProcessError USER_CANCEL_REQUEST = new ProcessError(1, "Processing cancelled");
  public static final ProcessError UNEXPECTED = new ProcessError(2, "Unexpected error");
  public static final ProcessError CORRUPT_DATA = new ProcessError(3, "Corrupt data");
  public static final ProcessError FILE_NOT_FOUND = new ProcessError(4, "File not found");
  public static final ProcessError NOT_ENOUGH_SPACE = new ProcessError(5, "Not enough space");
  public static final ProcessError SHARE_PROCESSOR_BUSY = new ProcessError(6, "Share processor busy");
  public static final ProcessError RECORDING_IN_PROGRESS = new ProcessError(7, "Recording in progress");

  private final int code;
  private final String message;

  private ProcessError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public ProcessError withCustomMessage(String detail) {
    // For example, NOT_ENOUGH_SPACE with the detail "12 MB left" gives code 5 and the message "Not
    // enough space: 12 MB left".
    return new ProcessError(code, message + ": " + detail);
  }

  public ProcessError withCustomMessage(Throwable t) {
    // A throwable without a message adds the text "null" through String.valueOf and does not
    // throw.
    return withCustomMessage(String.valueOf(t.getMessage()));
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProcessError && ((ProcessError) o).code == code;
  }

  @Override
  public int hashCode() {
    // Hashing on the code alone keeps hashCode consistent with equals.
    return code;
  }

  @NonNull
  @Override
  public String toString() {
    return message;
  }
}
