/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/** Lists the application's packages and keeps the one React context that their modules share. */
public abstract class ReactNativeHost {
  private final Application mApplication;
  private ReactApplicationContext mReactContext;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  protected abstract List<ReactPackage> getPackages();

  public List<ReactPackage> getReactPackages() {
    return getPackages();
  }

  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (mReactContext == null) {
      mReactContext = new ReactApplicationContext(mApplication);
    }
    return mReactContext;
  }
}
