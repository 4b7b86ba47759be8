package com.seldabex.manheimconcierge.fyuse;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.seldabex.manheimconcierge.webViewAlertFix.WebViewAlertFixViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adds the app's native views: RCTVDPFyuseView (the car session gallery) and WebViewAlertFix. The
 * gallery's manager is built with the React context, whose activity results it listens to.
 */
public class AppViewsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new ReactVDPFyuseViewManager(reactContext),
                new WebViewAlertFixViewManager());
    }
}
