/*
 * Holds the views of carmode_fragment_place_interior_tag: the photo view, the tag reticle image,
 * and the included message and toolbar layouts. Either inflate method builds the layout and passes
 * it to bind. bind checks the four views in a fixed order and builds the holder only when all are
 * present. Otherwise it throws a NullPointerException that names the first missing id.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.GLPhotoView;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMessageBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;

/**
 * The interior tag placement: the 360 photo, the tag reticle, a message and the toolbar; the bottom buttons are merged into the root.
 */
public final class CarmodeFragmentPlaceInteriorTagBinding implements ViewBinding {
  /**
   * The root from the layout, returned by getRoot; it must be a ConstraintLayout, or the cast in
   * bind throws.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The included message layout, held as its binding so its own views are reached through it.
   */
  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  /**
   * The reticle image, a plain view held directly.
   */
  @NonNull
  public final AppCompatImageView carModeTagSetter;

  @NonNull
  public final GLPhotoView carModeThetaCapture;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  /**
   * Reached only from bind, after every required view has been found and the included layouts
   * bound.
   */
  private CarmodeFragmentPlaceInteriorTagBinding(@NonNull ConstraintLayout rootView, @NonNull FyuTaggingIncludeMessageBinding carModeMessage, @NonNull AppCompatImageView carModeTagSetter, @NonNull GLPhotoView carModeThetaCapture, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeMessage = carModeMessage;
    this.carModeTagSetter = carModeTagSetter;
    this.carModeThetaCapture = carModeThetaCapture;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentPlaceInteriorTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentPlaceInteriorTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached with parent supplying layout params, then added only if asked; a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.carmode_fragment_place_interior_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentPlaceInteriorTagBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Views are checked in order: message, reticle, photo, toolbar; if several are missing, the
      // first in this order is reported.
      id = R.id.carMode_message;
      View carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }
      // The include is bound before the next lookup, so its own missing views fail inside its
      // bind.
      FyuTaggingIncludeMessageBinding binding_carModeMessage = FyuTaggingIncludeMessageBinding.bind(carModeMessage);

      id = R.id.carMode_tagSetter;
      // A view with this id but of another type throws ClassCastException rather than the
      // missing-view error.
      AppCompatImageView carModeTagSetter = rootView.findViewById(id);
      if (carModeTagSetter == null) {
        break missingId;
      }

      id = R.id.carMode_thetaCapture;
      GLPhotoView carModeThetaCapture = rootView.findViewById(id);
      if (carModeThetaCapture == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      // Reached only when all four lookups found a view.
      return new CarmodeFragmentPlaceInteriorTagBinding((ConstraintLayout) rootView, binding_carModeMessage, carModeTagSetter, carModeThetaCapture, binding_carModeToolbar);
    }
    // The id left from the failed lookup becomes its resource name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
