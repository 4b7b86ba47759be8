/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** A ReadableArray over a Java list. */
public class JavaOnlyArray implements ReadableArray {
  private final List<Object> mValues;

  public JavaOnlyArray(List<?> values) {
    mValues = new ArrayList<>(values);
  }

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public ArrayList<Object> toArrayList() {
    return new ArrayList<>(mValues);
  }
}
