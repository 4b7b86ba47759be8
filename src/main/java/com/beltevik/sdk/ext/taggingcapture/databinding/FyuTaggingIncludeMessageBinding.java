/*
 * Binds the message include, whose entire layout is one MaterialTextView. bind casts the given
 * view and stores it both as carModeMessage and as the root. The place-tag binding uses it for the
 * view it finds under the carMode_message ID.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.textview.MaterialTextView;

public final class FyuTaggingIncludeMessageBinding implements ViewBinding {
  @NonNull
  private final MaterialTextView rootView;

  /**
   * The field is the same object that getRoot returns.
   */
  @NonNull
  public final MaterialTextView carModeMessage;

  private FyuTaggingIncludeMessageBinding(@NonNull MaterialTextView rootView,
      @NonNull MaterialTextView carModeMessage) {
    this.rootView = rootView;
    this.carModeMessage = carModeMessage;
  }

  @Override
  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching happens through addView and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fyu_tagging_include_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeMessageBinding bind(@NonNull View rootView) {
    // A null root fails here with the argument's name, because there are no child IDs to report.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // If the included view is not a MaterialTextView, this cast throws ClassCastException, which
    // then propagates out of the calling place-tag bind.
    MaterialTextView carModeMessage = (MaterialTextView) rootView;

    return new FyuTaggingIncludeMessageBinding((MaterialTextView) rootView, carModeMessage);
  }
}
