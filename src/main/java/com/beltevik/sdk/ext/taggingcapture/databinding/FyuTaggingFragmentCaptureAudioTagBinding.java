/*
 * Binds the audio-tag capture screen: a ConstraintLayout root containing four included sub-layouts
 * (recording controls, message, camera preview and toolbar), each wrapped in its own binding
 * class. bind finds each include by id and passes it straight to that class's bind, so the nested
 * holders are built in lookup order, and a missing id stops the work before any later include is
 * touched. The root is exposed twice, through getRoot and as carModeRoot.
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

public final class FyuTaggingFragmentCaptureAudioTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FyuTaggingIncludeRecordingInterfaceBinding carModeAudioRecordingContainer;

  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  @NonNull
  public final FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer;

  /**
   * This is the same object as the root view; it is cast from rootView, not looked up by id.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private FyuTaggingFragmentCaptureAudioTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull FyuTaggingIncludeRecordingInterfaceBinding carModeAudioRecordingContainer,
      @NonNull FyuTaggingIncludeMessageBinding carModeMessage,
      @NonNull FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer,
      @NonNull ConstraintLayout carModeRoot,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeAudioRecordingContainer = carModeAudioRecordingContainer;
    this.carModeMessage = carModeMessage;
    this.carModePreviewContainer = carModePreviewContainer;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentCaptureAudioTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentCaptureAudioTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params; the root is attached only by the explicit
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_capture_audio_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentCaptureAudioTagBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The lookup order is recording container, message, preview, toolbar. For example, if both the
    // message and the toolbar are missing, the message id is reported.
    missingId: {
      id = R.id.carMode_audioRecordingContainer;
      View carModeAudioRecordingContainer = rootView.findViewById(id);
      if (carModeAudioRecordingContainer == null) {
        break missingId;
      }
      // An exception thrown inside a nested bind is not caught here and propagates unchanged, so
      // its message comes from that nested class and not from this method.
      FyuTaggingIncludeRecordingInterfaceBinding binding_carModeAudioRecordingContainer = FyuTaggingIncludeRecordingInterfaceBinding.bind(carModeAudioRecordingContainer);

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

      // The cast comes after the first three lookups, so a root of the wrong type throws
      // ClassCastException only once those three includes have been found.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new FyuTaggingFragmentCaptureAudioTagBinding((ConstraintLayout) rootView,
          binding_carModeAudioRecordingContainer, binding_carModeMessage,
          binding_carModePreviewContainer, carModeRoot, binding_carModeToolbar);
    }
    // id holds the last value assigned before the break, and it is turned into its resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
