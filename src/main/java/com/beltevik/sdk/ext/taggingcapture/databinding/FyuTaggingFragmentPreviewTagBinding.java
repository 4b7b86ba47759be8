/*
 * Binds the preview-tag layout, which has a ConstraintLayout root and two required included
 * layouts: a tag preview container and a toolbar. Each include is exposed through its own binding
 * class. The inflate methods inflate the resource and call bind. bind casts the root, looks up
 * each include by ID, binds it, and throws a NullPointerException naming the first ID it does not
 * find.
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

public final class FyuTaggingFragmentPreviewTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout carModeRoot;

  /**
   * This field is a nested binding rather than a plain view, so the views inside the tag preview
   * include are reached through it.
   */
  @NonNull
  public final FyuTaggingIncludeTagPreviewBinding carModeTagPreviewContainer;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private FyuTaggingFragmentPreviewTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot,
      @NonNull FyuTaggingIncludeTagPreviewBinding carModeTagPreviewContainer,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
    this.carModeTagPreviewContainer = carModeTagPreviewContainer;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentPreviewTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentPreviewTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is left to addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_preview_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentPreviewTagBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the ID that was not found.
    int id;
    // A failed lookup leaves this block early with id set to the missing view's ID. The only way
    // to return normally is through the constructor call at the end.
    missingId: {
      // The root cast comes first, so a root of the wrong type throws ClassCastException before
      // any child is searched.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_tagPreviewContainer;
      View carModeTagPreviewContainer = rootView.findViewById(id);
      if (carModeTagPreviewContainer == null) {
        break missingId;
      }
      // The found view is handed to the nested binding's bind, which may check its own children.
      // Failures inside it surface before the toolbar lookup runs.
      FyuTaggingIncludeTagPreviewBinding binding_carModeTagPreviewContainer = FyuTaggingIncludeTagPreviewBinding.bind(carModeTagPreviewContainer);

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new FyuTaggingFragmentPreviewTagBinding((ConstraintLayout) rootView, carModeRoot,
          binding_carModeTagPreviewContainer, binding_carModeToolbar);
    }
    // For example, if the tag preview container is present but the toolbar is absent, id still
    // holds R.id.carMode_toolbar, and the exception message carries that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
