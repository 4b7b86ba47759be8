/*
 * Inflates the car-mode camera alignment overlay layout and binds it, exposing the root
 * RelativeLayout and its AlignmentView as typed fields so callers avoid repeated lookups.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.ui.widget.AlignmentView;

public final class CarmodeCameraAlignmentOverlayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout carModeAlignmentOverlayRoot;

  @NonNull
  public final AlignmentView carModeAlignmentView;

  private CarmodeCameraAlignmentOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout carModeAlignmentOverlayRoot,
      @NonNull AlignmentView carModeAlignmentView) {
    this.rootView = rootView;
    this.carModeAlignmentOverlayRoot = carModeAlignmentOverlayRoot;
    this.carModeAlignmentView = carModeAlignmentView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeCameraAlignmentOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeCameraAlignmentOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent still supplies layout parameters, then adds the
    // view by hand when asked; attachToParent with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.carmode_camera_alignment_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeCameraAlignmentOverlayBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The inflated root doubles as the overlay root, so rootView and carModeAlignmentOverlayRoot
      // are the same object; a root that is not a RelativeLayout throws ClassCastException here.
      RelativeLayout carModeAlignmentOverlayRoot = (RelativeLayout) rootView;

      id = R.id.carMode_alignmentView;
      AlignmentView carModeAlignmentView = rootView.findViewById(id);
      if (carModeAlignmentView == null) {
        break missingId;
      }

      return new CarmodeCameraAlignmentOverlayBinding((RelativeLayout) rootView,
          carModeAlignmentOverlayRoot, carModeAlignmentView);
    }
    // getResourceName turns the numeric id into its resource name for the message; here the only
    // id that can be reported is the AlignmentView's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
