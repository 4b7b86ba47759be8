/* Stand-in for React Native (react-native / react-android): its runtime cannot run on this JVM. Only the members the project calls. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

/** An ActivityEventListener that ignores what it does not override. */
public class BaseActivityEventListener implements ActivityEventListener {
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
  }

  @Override
  public void onNewIntent(Intent intent) {
  }
}
