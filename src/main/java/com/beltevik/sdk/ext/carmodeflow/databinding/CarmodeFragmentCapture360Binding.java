/*
 * Binds the car-mode 360 capture fragment layout. inflate builds the view tree and bind looks up
 * six included sub-layouts by id, wrapping each in its own binding from the tagging-capture
 * module, and keeps the root ConstraintLayout. The fields let fragment code reach the menu,
 * message, camera preview, progress, toolbar and wide-angle toggle through typed bindings, and
 * bind throws with the resource name of the first required view it cannot find.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeCameraPreviewBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMenuBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMessageBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeProgressBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeCameraToggleBinding;

public final class CarmodeFragmentCapture360Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FyuTaggingIncludeMenuBinding carModeButtonMenu;

  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  @NonNull
  public final FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer;

  @NonNull
  public final FyuTaggingIncludeProgressBinding carModeProgress;

  /**
   * Same object as rootView, exposed under the layout's own root id.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  @NonNull
  public final FyuTaggingMergeCameraToggleBinding carModeWideAngleToggleContainer;

  private CarmodeFragmentCapture360Binding(@NonNull ConstraintLayout rootView,
      @NonNull FyuTaggingIncludeMenuBinding carModeButtonMenu,
      @NonNull FyuTaggingIncludeMessageBinding carModeMessage,
      @NonNull FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer,
      @NonNull FyuTaggingIncludeProgressBinding carModeProgress,
      @NonNull ConstraintLayout carModeRoot, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar,
      @NonNull FyuTaggingMergeCameraToggleBinding carModeWideAngleToggleContainer) {
    this.rootView = rootView;
    this.carModeButtonMenu = carModeButtonMenu;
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
  public static CarmodeFragmentCapture360Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentCapture360Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent still supplies layout parameters, then adds the
    // view by hand; attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.carmode_fragment_capture_360, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentCapture360Binding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in field order and id always holds the id being looked up, so a layout missing
      // both the message and the toolbar reports the message id.
      id = R.id.carMode_buttonMenu;
      View carModeButtonMenu = rootView.findViewById(id);
      if (carModeButtonMenu == null) {
        break missingId;
      }
      // Each nested bind runs as soon as its view is found, so an exception thrown inside one
      // propagates before any later id is checked.
      FyuTaggingIncludeMenuBinding binding_carModeButtonMenu = FyuTaggingIncludeMenuBinding.bind(carModeButtonMenu);

      id = R.id.carMode_message;
      View carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }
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

      // The cast sits between the progress and toolbar lookups; a root that is not a
      // ConstraintLayout throws ClassCastException here, after four sub-bindings have already been
      // built.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      id = R.id.carMode_wideAngleToggle_container;
      View carModeWideAngleToggleContainer = rootView.findViewById(id);
      if (carModeWideAngleToggleContainer == null) {
        break missingId;
      }
      FyuTaggingMergeCameraToggleBinding binding_carModeWideAngleToggleContainer = FyuTaggingMergeCameraToggleBinding.bind(carModeWideAngleToggleContainer);

      // Passes the same root twice, once as rootView and once as carModeRoot.
      return new CarmodeFragmentCapture360Binding((ConstraintLayout) rootView,
          binding_carModeButtonMenu, binding_carModeMessage, binding_carModePreviewContainer,
          binding_carModeProgress, carModeRoot, binding_carModeToolbar,
          binding_carModeWideAngleToggleContainer);
    }
    // Reached only through a break, so id is the missing view's id, turned into its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
