/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map handed back to JavaScript. */
public interface WritableMap {
  void putString(String key, String value);

  void putBoolean(String key, boolean value);

  HashMap<String, Object> toHashMap();
}
