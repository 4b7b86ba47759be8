/*
 * Inflates or binds the single-image preview layout and keeps typed references to its views. Both
 * inflate overloads end in bind, which requires the root to be a ConstraintLayout and then looks
 * up each required child by id in a fixed order, throwing on the first one absent. The view found
 * under carMode_toolbar is passed to FyuTaggingIncludeToolbarBinding.bind, so carModeToolbar is a
 * nested binding, not a View. The instance holds only final fields set once in the private
 * constructor.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;
import com.beltevik.sdk.ext.taggingviewer.widget.internal.photoview.PhotoView;

public final class CarmodeFragmentStaticImagePreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, because bind casts the root itself into this field instead
   * of looking it up.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final PhotoView carModeStaticImagePreview;

  @NonNull
  public final LinearLayout carModeStaticImagePreviewContainer;

  /**
   * Nested binding built from the view with id carMode_toolbar; reach the toolbar's own views
   * through it.
   */
  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private CarmodeFragmentStaticImagePreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot, @NonNull PhotoView carModeStaticImagePreview,
      @NonNull LinearLayout carModeStaticImagePreviewContainer,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
    this.carModeStaticImagePreview = carModeStaticImagePreview;
    this.carModeStaticImagePreviewContainer = carModeStaticImagePreviewContainer;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentStaticImagePreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent's layout params are applied to the root and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentStaticImagePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false and only uses parent for layout params; attaching is done by
    // addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.carmode_fragment_static_image_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentStaticImagePreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first view that could not be found.
    int id;
    // Lookups run in the written order, so with both the preview and its container absent the
    // message names carMode_staticImagePreview, the first checked.
    missingId: {
      // A root of any other class fails here with ClassCastException before any child is checked.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_staticImagePreview;
      // findViewById searches the root and its descendants; a view under this id of another class
      // fails the typed assignment with ClassCastException.
      PhotoView carModeStaticImagePreview = rootView.findViewById(id);
      if (carModeStaticImagePreview == null) {
        break missingId;
      }

      id = R.id.carMode_staticImagePreviewContainer;
      LinearLayout carModeStaticImagePreviewContainer = rootView.findViewById(id);
      if (carModeStaticImagePreviewContainer == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      // Runs only after the toolbar view is found; any failure while binding its children comes
      // from that nested bind, not from this block.
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new CarmodeFragmentStaticImagePreviewBinding((ConstraintLayout) rootView, carModeRoot,
          carModeStaticImagePreview, carModeStaticImagePreviewContainer, binding_carModeToolbar);
    }
    // getResourceName turns the numeric id into its full resource name so the message can say
    // which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
