/*
 * Exposes New Relic session attributes to JavaScript as the native module "NewRelicWrapper";
 * setAttribute and removeAttribute pass their string arguments straight to the static NewRelic
 * agent calls, with no checks or state of their own.
 */
package com.seldabex.manheimconcierge.newRelic;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.newrelic.agent.android.NewRelic;

public class NewRelicWrapperModule extends ReactContextBaseJavaModule {

    public NewRelicWrapperModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "NewRelicWrapper";
    }

    @ReactMethod
    public void setAttribute(String attributeName, String value){
        NewRelic.setAttribute(attributeName,value);
    }

    @ReactMethod
    public void removeAttribute(String attributeName){
        NewRelic.removeAttribute(attributeName);
    }

}
