/*
 * Binds the menu include, whose entire layout is one MaterialButton. bind casts the given view to
 * MaterialButton and exposes it both as carModeButtonMenu and as the root. Both inflate methods
 * inflate the resource and then delegate to bind.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.button.MaterialButton;

public final class FyuTaggingIncludeMenuBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  /**
   * The field is the same object as the private rootView.
   */
  @NonNull
  public final MaterialButton carModeButtonMenu;

  private FyuTaggingIncludeMenuBinding(@NonNull MaterialButton rootView,
      @NonNull MaterialButton carModeButtonMenu) {
    this.rootView = rootView;
    this.carModeButtonMenu = carModeButtonMenu;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the inflater layout params without attaching. addView needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_include_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeMenuBinding bind(@NonNull View rootView) {
    // A null argument is rejected with the parameter's name, because no resource ID lookup exists
    // here to report.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a MaterialButton throws ClassCastException at this cast.
    MaterialButton carModeButtonMenu = (MaterialButton) rootView;

    return new FyuTaggingIncludeMenuBinding((MaterialButton) rootView, carModeButtonMenu);
  }
}
