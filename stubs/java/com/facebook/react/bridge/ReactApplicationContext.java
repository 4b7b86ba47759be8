/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

import android.content.Context;

/** The application-wide React context. */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
