/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

/** A module that JavaScript reaches under its name. */
public interface NativeModule {
  String getName();
}
