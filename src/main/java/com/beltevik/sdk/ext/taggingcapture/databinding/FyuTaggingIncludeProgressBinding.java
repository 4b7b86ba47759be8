/*
 * Binds the progress include, whose entire layout is one ProgressBar. bind casts the given view
 * and exposes it both as carModeProgress and as the root. The place-tag binding calls bind with
 * the view it finds under the carMode_progress ID.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingIncludeProgressBinding implements ViewBinding {
  @NonNull
  private final ProgressBar rootView;

  /**
   * The field is the same object as the private rootView.
   */
  @NonNull
  public final ProgressBar carModeProgress;

  private FyuTaggingIncludeProgressBinding(@NonNull ProgressBar rootView,
      @NonNull ProgressBar carModeProgress) {
    this.rootView = rootView;
    this.carModeProgress = carModeProgress;
  }

  @Override
  @NonNull
  public ProgressBar getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params without attaching, and addView requires it to be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_include_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeProgressBinding bind(@NonNull View rootView) {
    // This is the only check for a missing view, and it reports the argument's name rather than a
    // resource ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than ProgressBar throws ClassCastException at this cast.
    ProgressBar carModeProgress = (ProgressBar) rootView;

    return new FyuTaggingIncludeProgressBinding((ProgressBar) rootView, carModeProgress);
  }
}
