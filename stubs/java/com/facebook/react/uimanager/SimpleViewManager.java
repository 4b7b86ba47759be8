/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.uimanager;

import android.view.View;

/** A ViewManager whose views lay themselves out. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
