/*
 * Binds the choice interface include, whose whole layout is a single RecyclerView. bind casts the
 * given view to RecyclerView and exposes it as both list and the root, and the inflate methods
 * inflate the resource before calling bind.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingIncludeChoiceInterfaceBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  /**
   * The field is the same object that getRoot returns.
   */
  @NonNull
  public final RecyclerView list;

  private FyuTaggingIncludeChoiceInterfaceBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.list = list;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeChoiceInterfaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeChoiceInterfaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. attachToParent set to true needs a non-null parent
    // for addView.
    View root = inflater.inflate(R.layout.fyu_tagging_include_choice_interface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeChoiceInterfaceBinding bind(@NonNull View rootView) {
    // There are no child lookups to fail, so a null root is the only missing-view case. The
    // exception message names the argument instead of a resource ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Callers such as the tag-type selection binding pass the view they found by ID. If that view
    // is not a RecyclerView, this cast throws ClassCastException.
    RecyclerView list = (RecyclerView) rootView;

    return new FyuTaggingIncludeChoiceInterfaceBinding((RecyclerView) rootView, list);
  }
}
