/*
 * Binds the video-tag capture screen: a ConstraintLayout root with included message, camera
 * preview, progress and toolbar layouts and a wide-angle toggle container, each kept as a nested
 * binding. inflate loads the video-tag layout and delegates to bind. bind looks up each include in
 * a fixed order, binds it immediately, and either builds the holder or throws naming the first
 * missing id. Apart from the inflated layout, this class is structured like the photo-tag binding.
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

public final class FyuTaggingFragmentCaptureVideoTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  @NonNull
  public final FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer;

  @NonNull
  public final FyuTaggingIncludeProgressBinding carModeProgress;

  /**
   * This refers to the root view itself, cast rather than looked up, so it equals getRoot().
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  /**
   * The toolbar is found by id and wrapped by its own binding, so the caller reaches its views
   * through this nested holder.
   */
  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  @NonNull
  public final FyuTaggingMergeCameraToggleBinding carModeWideAngleToggleContainer;

  private FyuTaggingFragmentCaptureVideoTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull FyuTaggingIncludeMessageBinding carModeMessage,
      @NonNull FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer,
      @NonNull FyuTaggingIncludeProgressBinding carModeProgress,
      @NonNull ConstraintLayout carModeRoot, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar,
      @NonNull FyuTaggingMergeCameraToggleBinding carModeWideAngleToggleContainer) {
    this.rootView = rootView;
    this.carModeMessage = carModeMessage;
    this.carModePreviewContainer = carModePreviewContainer;
    this.carModeProgress = carModeProgress;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
    this.carModeWideAngleToggleContainer = carModeWideAngleToggleContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentCaptureVideoTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentCaptureVideoTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root matching layout params without adding
    // it; attachment happens only through the explicit addView.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_capture_video_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentCaptureVideoTagBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The order is message, preview, progress, toolbar, wide-angle container. For example, when
    // only the preview and the wide-angle container are missing, the preview id is reported.
    missingId: {
      id = R.id.carMode_message;
      View carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }
      // The nested bind runs before the next lookup, so an exception from inside it surfaces
      // before any later view is checked.
      FyuTaggingIncludeMessageBinding binding_carModeMessage = FyuTaggingIncludeMessageBinding.bind(carModeMessage);

      id = R.id.carMode_previewContainer;
      View carModePreviewContainer = rootView.findViewById(id);
      if (carModePreviewContainer == null) {
        break missingId;
      }
      FyuTaggingIncludeCameraPreviewBinding binding_carModePreviewContainer = FyuTaggingIncludeCameraPreviewBinding.bind(carModePreviewContainer);

      id = R.id.carMode_progress;
      View carModeProgress = rootView.findViewById(id);
      if (carModeProgress == null) {
        break missingId;
      }
      FyuTaggingIncludeProgressBinding binding_carModeProgress = FyuTaggingIncludeProgressBinding.bind(carModeProgress);

      // The cast throws ClassCastException for a root of another type, but it is reached only
      // after the message, preview and progress were found.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      // This lookup comes last, so a missing container is reported only when all earlier includes
      // are present.
      id = R.id.carMode_wideAngleToggle_container;
      View carModeWideAngleToggleContainer = rootView.findViewById(id);
      if (carModeWideAngleToggleContainer == null) {
        break missingId;
      }
      FyuTaggingMergeCameraToggleBinding binding_carModeWideAngleToggleContainer = FyuTaggingMergeCameraToggleBinding.bind(carModeWideAngleToggleContainer);

      return new FyuTaggingFragmentCaptureVideoTagBinding((ConstraintLayout) rootView,
          binding_carModeMessage, binding_carModePreviewContainer, binding_carModeProgress,
          carModeRoot, binding_carModeToolbar, binding_carModeWideAngleToggleContainer);
    }
    // The id from the last assignment before the break is turned into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
