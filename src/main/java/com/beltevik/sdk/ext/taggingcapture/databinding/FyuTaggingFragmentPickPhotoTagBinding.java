/*
 * Wraps the pick-photo-tag layout, whose root is a ConstraintLayout, in a ViewBinding. Both
 * inflate methods end in bind, and bind can also take a view that is already inflated. No child
 * view is looked up by ID, so bind needs only a cast, and carModeRoot and rootView hold the same
 * object.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingFragmentPickPhotoTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout carModeRoot;

  private FyuTaggingFragmentPickPhotoTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentPickPhotoTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentPickPhotoTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params that suit its type, but the
    // view is not attached here. Adding it is left to addView, so attachToParent set to true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_pick_photo_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentPickPhotoTagBinding bind(@NonNull View rootView) {
    // This explicit check fails fast with the name of the argument when a caller passes null
    // despite the annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException when the given view is not a ConstraintLayout.
    ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

    return new FyuTaggingFragmentPickPhotoTagBinding((ConstraintLayout) rootView, carModeRoot);
  }
}
