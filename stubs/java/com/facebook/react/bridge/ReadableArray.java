/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array that JavaScript passed in. */
public interface ReadableArray {
  int size();

  ArrayList<Object> toArrayList();
}
