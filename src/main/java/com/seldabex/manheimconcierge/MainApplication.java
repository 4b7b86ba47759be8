package com.seldabex.manheimconcierge;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.beltevik.sdk.common.FyuseSDK;
import com.seldabex.manheimconcierge.newRelic.NewRelicWrapperPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The program's start: the React Native application, whose host lists the app's native packages.
 */
public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new NewRelicWrapperPackage());
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    FyuseSDK.init(this);
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
