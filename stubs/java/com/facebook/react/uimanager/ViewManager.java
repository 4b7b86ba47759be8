/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/** Makes native views for a JavaScript component and sets their props through the @ReactProp setters. */
public abstract class ViewManager<T extends View, C> {

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  public void onDropViewInstance(T view) {
  }

  public void updateProperties(T view, Map<String, Object> props) {
    for (Map.Entry<String, Object> prop : props.entrySet()) {
      Method setter = findSetter(prop.getKey());
      if (setter == null) {
        throw new IllegalArgumentException(getName() + " has no prop " + prop.getKey());
      }
      try {
        setter.invoke(this, view, prop.getValue());
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new RuntimeException("Error while updating prop " + prop.getKey(), e);
      }
    }
  }

  private Method findSetter(String name) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(name)) {
        return method;
      }
    }
    return null;
  }
}
