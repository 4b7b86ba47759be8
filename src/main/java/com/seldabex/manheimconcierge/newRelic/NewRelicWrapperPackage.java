/*
 * Registers the New Relic wrapper with React Native: each createNativeModules call builds one new
 * NewRelicWrapperModule for the given context, and the package supplies no view managers,
 * returning an empty list.
 */
package com.seldabex.manheimconcierge.newRelic;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NewRelicWrapperPackage implements ReactPackage {


    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new NewRelicWrapperModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
