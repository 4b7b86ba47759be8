/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

import java.util.HashMap;

/** Holds its entries in a Java map (the real one lives in native memory). */
public class WritableNativeMap implements WritableMap {
  private final HashMap<String, Object> mEntries = new HashMap<>();

  @Override
  public void putString(String key, String value) {
    mEntries.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mEntries.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(mEntries);
  }

  @Override
  public String toString() {
    return mEntries.toString();
  }
}
