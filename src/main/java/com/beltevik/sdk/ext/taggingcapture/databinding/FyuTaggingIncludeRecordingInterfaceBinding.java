/*
 * Binds the audio recording overlay layout to typed views: record button, countdown text, preview
 * image, container and three guidelines. Either inflate overload loads the layout and passes its
 * root to bind. bind resolves each child by id in a fixed order and throws a NullPointerException
 * naming the first required id it cannot find. The root ConstraintLayout also serves as the
 * recording container, and only the top guideline may be absent.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.beltevik.sdk.ext.taggingviewer.widget.internal.PlayButton;
import com.google.android.material.textview.MaterialTextView;

public final class FyuTaggingIncludeRecordingInterfaceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PlayButton carModeAudioRecordButton;

  @NonNull
  public final MaterialTextView carModeAudioRecordButtonCountdown;

  @NonNull
  public final AppCompatImageView carModeAudioRecordPreview;

  /**
   * Same object as the root, exposed again under the container's own name.
   */
  @NonNull
  public final ConstraintLayout carModeAudioRecordingContainer;

  @NonNull
  public final Guideline guidelineBottom;

  @NonNull
  public final Guideline guidelineCenter;

  /**
   * Null when the inflated layout has no view with this id, so callers must check it before use.
   */
  @Nullable
  public final Guideline guidelineTop;

  private FyuTaggingIncludeRecordingInterfaceBinding(@NonNull ConstraintLayout rootView,
      @NonNull PlayButton carModeAudioRecordButton,
      @NonNull MaterialTextView carModeAudioRecordButtonCountdown,
      @NonNull AppCompatImageView carModeAudioRecordPreview,
      @NonNull ConstraintLayout carModeAudioRecordingContainer, @NonNull Guideline guidelineBottom,
      @NonNull Guideline guidelineCenter, @Nullable Guideline guidelineTop) {
    this.rootView = rootView;
    this.carModeAudioRecordButton = carModeAudioRecordButton;
    this.carModeAudioRecordButtonCountdown = carModeAudioRecordButtonCountdown;
    this.carModeAudioRecordPreview = carModeAudioRecordPreview;
    this.carModeAudioRecordingContainer = carModeAudioRecordingContainer;
    this.guidelineBottom = guidelineBottom;
    this.guidelineCenter = guidelineCenter;
    this.guidelineTop = guidelineTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeRecordingInterfaceBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeRecordingInterfaceBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params suited to
    // the parent while returning the inflated view itself. Attachment is done separately below, so
    // bind always receives this layout's root, never the parent.
    View root = inflater.inflate(R.layout.fyu_tagging_include_recording_interface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeRecordingInterfaceBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.carMode_audioRecordButton;
      PlayButton carModeAudioRecordButton = rootView.findViewById(id);
      if (carModeAudioRecordButton == null) {
        break missingId;
      }

      id = R.id.carMode_audioRecordButtonCountdown;
      MaterialTextView carModeAudioRecordButtonCountdown = rootView.findViewById(id);
      if (carModeAudioRecordButtonCountdown == null) {
        break missingId;
      }

      id = R.id.carMode_audioRecordPreview;
      AppCompatImageView carModeAudioRecordPreview = rootView.findViewById(id);
      if (carModeAudioRecordPreview == null) {
        break missingId;
      }

      // The container is taken by casting the root, not by lookup. A root of another type throws
      // ClassCastException here instead of the missing-id message.
      ConstraintLayout carModeAudioRecordingContainer = (ConstraintLayout) rootView;

      id = R.id.guidelineBottom;
      Guideline guidelineBottom = rootView.findViewById(id);
      if (guidelineBottom == null) {
        break missingId;
      }

      id = R.id.guidelineCenter;
      Guideline guidelineCenter = rootView.findViewById(id);
      if (guidelineCenter == null) {
        break missingId;
      }

      // No null check follows, so a missing top guideline is stored as null and the id set here is
      // never reported.
      id = R.id.guidelineTop;
      Guideline guidelineTop = rootView.findViewById(id);

      return new FyuTaggingIncludeRecordingInterfaceBinding((ConstraintLayout) rootView,
          carModeAudioRecordButton, carModeAudioRecordButtonCountdown, carModeAudioRecordPreview,
          carModeAudioRecordingContainer, guidelineBottom, guidelineCenter, guidelineTop);
    }
    // getResourceName turns the last id tried into its package:type/entry name. Checks run top to
    // bottom, so if both the countdown and the preview are missing, only the countdown is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
