/*
 * Binds the camera preview include, whose root is a FrameLayout containing a CameraXPreviewView.
 * bind looks up that preview view by ID, which is its only lookup, and treats the root itself as
 * the container. The inflate methods inflate the resource and then delegate to bind.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.camerax.display.CameraXPreviewView;
import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingIncludeCameraPreviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CameraXPreviewView carModePreviewCameraX;

  /**
   * The container is the root FrameLayout itself, so it is the same object as rootView.
   */
  @NonNull
  public final FrameLayout carModePreviewContainer;

  private FyuTaggingIncludeCameraPreviewBinding(@NonNull FrameLayout rootView,
      @NonNull CameraXPreviewView carModePreviewCameraX,
      @NonNull FrameLayout carModePreviewContainer) {
    this.rootView = rootView;
    this.carModePreviewCameraX = carModePreviewCameraX;
    this.carModePreviewContainer = carModePreviewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeCameraPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeCameraPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done by addView and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_include_camera_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeCameraPreviewBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the ID that was not found.
    int id;
    // The preview view is the only ID looked up, so a break here can only mean that
    // carMode_previewCameraX is missing.
    missingId: {
      id = R.id.carMode_previewCameraX;
      CameraXPreviewView carModePreviewCameraX = rootView.findViewById(id);
      if (carModePreviewCameraX == null) {
        break missingId;
      }

      // The cast follows the successful lookup, so a missing preview view is reported before a
      // root of the wrong type could be.
      FrameLayout carModePreviewContainer = (FrameLayout) rootView;

      return new FyuTaggingIncludeCameraPreviewBinding((FrameLayout) rootView,
          carModePreviewCameraX, carModePreviewContainer);
    }
    // The ID's full resource name becomes part of the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
