package com.seldabex.manheimconcierge;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.beltevik.sdk.common.FyuseSDK;
import com.oblato.vinwrapper.direct.Scanner;
import com.seldabex.manheimconcierge.newRelic.NewRelicWrapperPackage;
import com.seldabex.manheimconcierge.vinscan.VinScanPackage;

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
          new NewRelicWrapperPackage(),
          new VinScanPackage(),
          new com.seldabex.manheimconcierge.fyuse.AppViewsPackage());
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    FyuseSDK.init(this);
    // syncs the VIN prefix table before the scanner is first opened
    Scanner.initialize(this);
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
