/*
 * Binds the interior capture layout, exposing a fullscreen overlay with its image and message, an
 * MJpegView preview, and included message, progress and toolbar sub-layouts. Inflation builds the
 * tree from R.layout.carmode_fragment_interior_capture and hands the root to bind. bind finds each
 * id in a fixed order, wraps the three includes in their own binding classes, and calls the
 * private constructor last. The outcome is all or nothing: either a binding whose every field is
 * non-null, or a NullPointerException naming the first id that was not found.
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
import com.beltevik.sdk.ext.carmodeflow.internal.theta.view.MJpegView;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMessageBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeProgressBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeFragmentInteriorCaptureBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView carModeFullscreenImage;

  /**
   * Declared as MaterialTextView, so the layout must use that class or a subclass for this id; a
   * plain TextView would fail the cast in bind.
   */
  @NonNull
  public final MaterialTextView carModeFullscreenMessage;

  @NonNull
  public final ConstraintLayout carModeFullscreenOverlay;

  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  @NonNull
  public final FyuTaggingIncludeProgressBinding carModeProgress;

  @NonNull
  public final ConstraintLayout carModeRoot;

  /**
   * The preview view is taken as found, with only the null check and cast applied; nothing in this
   * class configures it.
   */
  @NonNull
  public final MJpegView carModeThetaPreview;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private CarmodeFragmentInteriorCaptureBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView carModeFullscreenImage,
      @NonNull MaterialTextView carModeFullscreenMessage,
      @NonNull ConstraintLayout carModeFullscreenOverlay,
      @NonNull FyuTaggingIncludeMessageBinding carModeMessage,
      @NonNull FyuTaggingIncludeProgressBinding carModeProgress, @NonNull ConstraintLayout carModeRoot,
      @NonNull MJpegView carModeThetaPreview,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeFullscreenImage = carModeFullscreenImage;
    this.carModeFullscreenMessage = carModeFullscreenMessage;
    this.carModeFullscreenOverlay = carModeFullscreenOverlay;
    this.carModeMessage = carModeMessage;
    this.carModeProgress = carModeProgress;
    this.carModeRoot = carModeRoot;
    this.carModeThetaPreview = carModeThetaPreview;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentInteriorCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentInteriorCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and only added to parent when attachToParent is true, so
    // bind always gets the layout's own root; asking to attach with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.carmode_fragment_interior_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentInteriorCaptureBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // Checks run in the same order as the fields are declared, so when, say, both
      // carMode_fullscreenImage and carMode_toolbar are missing, only carMode_fullscreenImage is
      // reported.
      id = R.id.carMode_fullscreenImage;
      AppCompatImageView carModeFullscreenImage = (AppCompatImageView) rootView.findViewById(id);
      if (carModeFullscreenImage == null) {
        break missingId;
      }

      id = R.id.carMode_fullscreenMessage;
      MaterialTextView carModeFullscreenMessage = (MaterialTextView) rootView.findViewById(id);
      if (carModeFullscreenMessage == null) {
        break missingId;
      }

      id = R.id.carMode_fullscreenOverlay;
      ConstraintLayout carModeFullscreenOverlay = (ConstraintLayout) rootView.findViewById(id);
      if (carModeFullscreenOverlay == null) {
        break missingId;
      }

      id = R.id.carMode_message;
      View carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }
      // Each include's raw view goes to its own bind right after its null check, before any later
      // id is looked up.
      FyuTaggingIncludeMessageBinding binding_carModeMessage = FyuTaggingIncludeMessageBinding.bind(carModeMessage);

      id = R.id.carMode_progress;
      View carModeProgress = rootView.findViewById(id);
      if (carModeProgress == null) {
        break missingId;
      }
      FyuTaggingIncludeProgressBinding binding_carModeProgress = FyuTaggingIncludeProgressBinding.bind(carModeProgress);

      // The root is cast, not found, so carModeRoot and rootView are the same object; a root that
      // is not a ConstraintLayout throws ClassCastException, not the missing-view exception.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_thetaPreview;
      MJpegView carModeThetaPreview = (MJpegView) rootView.findViewById(id);
      if (carModeThetaPreview == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      // Only reached after all seven lookups succeed, so every constructor argument is non-null.
      return new CarmodeFragmentInteriorCaptureBinding((ConstraintLayout) rootView,
          carModeFullscreenImage, carModeFullscreenMessage, carModeFullscreenOverlay,
          binding_carModeMessage, binding_carModeProgress, carModeRoot, carModeThetaPreview,
          binding_carModeToolbar);
    }
    // id still holds the last id assigned, which is the one whose lookup returned null, and
    // getResourceName gives its full package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
