/*
 * Binds a layout whose root is itself the toolbar, so the single field and the root are the same
 * Toolbar object. inflate loads the layout, and bind only casts the root.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingIncludeToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final Toolbar carModeToolbar;

  private FyuTaggingIncludeToolbarBinding(@NonNull Toolbar rootView,
      @NonNull Toolbar carModeToolbar) {
    this.rootView = rootView;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only. The toolbar is added to it afterwards, and only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_include_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeToolbarBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id case. The only failures are a null root here,
    // or a ClassCastException below if the root is not a Toolbar.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    Toolbar carModeToolbar = (Toolbar) rootView;

    return new FyuTaggingIncludeToolbarBinding((Toolbar) rootView, carModeToolbar);
  }
}
