/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react;

/** An Application that holds the React Native host. */
public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
