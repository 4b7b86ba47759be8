/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

/** Keeps what it was settled with: the first resolve or reject counts. */
public class PromiseImpl implements Promise {
  private boolean mSettled;
  private Object mValue;
  private String mErrorCode;
  private String mErrorMessage;

  @Override
  public synchronized void resolve(Object value) {
    if (!mSettled) {
      mSettled = true;
      mValue = value;
    }
  }

  @Override
  public void reject(String code, String message) {
    settleRejected(code, message);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    settleRejected(code, String.valueOf(throwable));
  }

  private synchronized void settleRejected(String code, String message) {
    if (!mSettled) {
      mSettled = true;
      mErrorCode = code;
      mErrorMessage = message;
    }
  }

  public synchronized boolean isSettled() {
    return mSettled;
  }

  public synchronized Object getValue() {
    return mValue;
  }

  public synchronized String getErrorCode() {
    return mErrorCode;
  }

  public synchronized String getErrorMessage() {
    return mErrorMessage;
  }

  @Override
  public synchronized String toString() {
    if (!mSettled) return "pending";
    return mErrorCode == null ? "resolved " + mValue : "rejected " + mErrorCode + ": " + mErrorMessage;
  }
}
