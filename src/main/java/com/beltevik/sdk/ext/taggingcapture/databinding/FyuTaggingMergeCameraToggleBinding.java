/*
 * Binds the views of the fyu_tagging_merge_camera_toggle layout to typed fields. inflate creates
 * the layout and hands its root to bind, which looks up a seek bar and two image views by id and
 * throws NullPointerException naming the first one that is absent. The root itself, cast to
 * ConstraintLayout, fills both the private rootView and the public container field.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingMergeCameraToggleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatSeekBar carModeWideAngleToggle;

  /**
   * Holds the same object as rootView, because the layout's root doubles as the toggle container.
   */
  @NonNull
  public final ConstraintLayout carModeWideAngleToggleContainer;

  @NonNull
  public final AppCompatImageView carModeWideAngleToggleMinus;

  @NonNull
  public final AppCompatImageView carModeWideAngleTogglePlus;

  private FyuTaggingMergeCameraToggleBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSeekBar carModeWideAngleToggle,
      @NonNull ConstraintLayout carModeWideAngleToggleContainer,
      @NonNull AppCompatImageView carModeWideAngleToggleMinus,
      @NonNull AppCompatImageView carModeWideAngleTogglePlus) {
    this.rootView = rootView;
    this.carModeWideAngleToggle = carModeWideAngleToggle;
    this.carModeWideAngleToggleContainer = carModeWideAngleToggleContainer;
    this.carModeWideAngleToggleMinus = carModeWideAngleToggleMinus;
    this.carModeWideAngleTogglePlus = carModeWideAngleTogglePlus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingMergeCameraToggleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingMergeCameraToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the call returns the new root rather than parent, which only
    // supplies layout params; attaching is done by hand below, so a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fyu_tagging_merge_camera_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingMergeCameraToggleBinding bind(@NonNull View rootView) {
    // Keeps the id of the view being looked up so that a break can name it; lookups run in a fixed
    // order, so only the first absent view is reported.
    int id;
    missingId: {
      id = R.id.carMode_wideAngleToggle;
      AppCompatSeekBar carModeWideAngleToggle = rootView.findViewById(id);
      if (carModeWideAngleToggle == null) {
        break missingId;
      }

      // No lookup is done for the container; this cast throws ClassCastException if the root is
      // not a ConstraintLayout.
      ConstraintLayout carModeWideAngleToggleContainer = (ConstraintLayout) rootView;

      id = R.id.carMode_wideAngleToggleMinus;
      AppCompatImageView carModeWideAngleToggleMinus = rootView.findViewById(id);
      if (carModeWideAngleToggleMinus == null) {
        break missingId;
      }

      id = R.id.carMode_wideAngleTogglePlus;
      AppCompatImageView carModeWideAngleTogglePlus = rootView.findViewById(id);
      if (carModeWideAngleTogglePlus == null) {
        break missingId;
      }

      return new FyuTaggingMergeCameraToggleBinding((ConstraintLayout) rootView,
          carModeWideAngleToggle, carModeWideAngleToggleContainer, carModeWideAngleToggleMinus,
          carModeWideAngleTogglePlus);
    }
    // Reached only through a break. For example, if the minus view is absent, id still holds
    // R.id.carMode_wideAngleToggleMinus and the message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
