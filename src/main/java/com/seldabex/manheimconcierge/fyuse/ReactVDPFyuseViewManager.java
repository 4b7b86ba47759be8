/*
 * Bridges a native car image gallery view into React Native as "RCTVDPFyuseView", setting each
 * view up from the src, title, toolbar colour and imageURLs props. Every live view sits in a set
 * of activity result listeners. The single activity event listener registered in the constructor
 * passes each activity result to every view in that set. Each view acts only on results carrying
 * its own random request code, and leaves the set when dropped, after being cleared.
 */
package com.seldabex.manheimconcierge.fyuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.beltevik.sdk.ext.carmodeviewer.widget.CarSessionGalleryView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class ReactVDPFyuseViewManager extends SimpleViewManager<ReactVDPFyuseViewManager.CustomCarSessionGalleryView> {

  private static final String REACT_CLASS = "RCTVDPFyuseView";

  Set<ActivityResultListener> activityResultListeners = new HashSet<>();

  public ReactVDPFyuseViewManager(ReactApplicationContext reactContext) {
    reactContext.addActivityEventListener(new BaseActivityEventListener() {
      @Override
      public synchronized void onActivityResult(final Activity activity, final int requestCode, int resultCode, Intent intent) {
        for (ActivityResultListener listener : activityResultListeners) {
          listener.onActivityResult(requestCode, resultCode, intent);
        }
      }
    });
  }

  @Override
  public CustomCarSessionGalleryView createViewInstance(ThemedReactContext context) {
    // The view is built on the current activity rather than on the themed context passed in.
    CustomCarSessionGalleryView instance = new CustomCarSessionGalleryView(context.getCurrentActivity());
    activityResultListeners.add(instance);
    return instance;
  }

  @Override
  public void onDropViewInstance(CustomCarSessionGalleryView view) {
    view.clear();
    activityResultListeners.remove(view);
  }

  @ReactProp(name = "src")
  public void setSrc(CustomCarSessionGalleryView carSessionGalleryView, String src) {
    // A null or empty id is ignored, so the view keeps whatever it already shows; motion is
    // switched off before loading by id.
    if (!TextUtils.isEmpty(src)) {
      carSessionGalleryView.setEnableMotion(false);
      carSessionGalleryView.loadViaVDPId(src);
    }
  }

  @ReactProp(name = "title")
  public void setTitle(CustomCarSessionGalleryView carSessionGalleryView, String title) {
    carSessionGalleryView.setTitle(title);
  }

  @ReactProp(name = "toolbarColor")
  public void setToolbarColor(CustomCarSessionGalleryView carSessionGalleryView, String color) {
    carSessionGalleryView.setToolbarColor(color);
  }

  @ReactProp(name = "toolbarContentColor")
  public void setToolbarContentColor(CustomCarSessionGalleryView carSessionGalleryView, String color) {
    carSessionGalleryView.setToolbarContentColor(color);
  }

  @ReactProp(name = "imageURLs")
  public void setImageURLs(CustomCarSessionGalleryView carSessionGalleryView, ReadableArray images) {
    // Null or empty arrays are ignored; the elements must be strings, since copying into a String
    // array throws ArrayStoreException otherwise.
    if (images != null && images.size() > 0) {
      ArrayList<Object> list = images.toArrayList();
      carSessionGalleryView.loadImageURLs(list.toArray(new String[images.size()]));
    }
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  public static class CustomCarSessionGalleryView extends CarSessionGalleryView implements ActivityResultListener {

    /**
     * Drawn once per view: nextInt(10000) yields 0 to 9999, so the code ranges from 5 (0 + 5) to
     * 10004 (9999 + 5).
     */
    private int requestCode = new Random().nextInt(10000) + 5;

    public CustomCarSessionGalleryView(Context context) {
      this(context, null);
    }

    public CustomCarSessionGalleryView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    @Override
    public int getRequestCode() {
      return requestCode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == getRequestCode()) {
        // Only a successful result with data updates the view; the active image set is read from
        // the EXTRA_RESULT_CURRENT_ACTIVE extra and handed to setResultData.
        if (resultCode == Activity.RESULT_OK && data != null) {
          Serializable activeImgSetObj = data.getSerializableExtra("EXTRA_RESULT_CURRENT_ACTIVE");
          setResultData(activeImgSetObj);
        }
      }
    }
  }
  /**
   * Implemented by each gallery view; the manager's activity listener calls it for every result it
   * receives.
   */
  interface ActivityResultListener {
    void onActivityResult(int requestCode, int result, Intent intent);
  }
}
