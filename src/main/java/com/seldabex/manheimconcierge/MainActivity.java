/*
 * Hosts the React Native app; the returned name picks which registered JavaScript component it
 * loads.
 */
package com.seldabex.manheimconcierge;

import com.facebook.react.ReactActivity;

/** Hosts the JavaScript app. */
public class MainActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return "ManheimConcierge";
  }
}
