/*
 * Binds the fyu_camera_carmode_alignment_overlay layout to typed fields for its alignment view and
 * image view; the layout's root is a ConstraintLayout. inflate builds the tree and passes it to
 * bind, which looks up the two child views by ID and fails on the first one missing.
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
import com.beltevik.sdk.ext.carmodeflow.overlay.widget.CarAlignmentView;

public final class FyuCameraCarmodeAlignmentOverlayBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CarAlignmentView fyuCarAlignmentView;

  /**
   * This is the same object as the root view, not a separate child, and bind takes it from the
   * root without a lookup.
   */
  @NonNull
  public final ConstraintLayout fyuseCameraCarmodeOverlayRoot;

  @NonNull
  public final AppCompatImageView fyuseCameraPlus;

  private FyuCameraCarmodeAlignmentOverlayBinding(@NonNull ConstraintLayout rootView,
      @NonNull CarAlignmentView fyuCarAlignmentView,
      @NonNull ConstraintLayout fyuseCameraCarmodeOverlayRoot,
      @NonNull AppCompatImageView fyuseCameraPlus) {
    this.rootView = rootView;
    this.fyuCarAlignmentView = fyuCarAlignmentView;
    this.fyuseCameraCarmodeOverlayRoot = fyuseCameraCarmodeOverlayRoot;
    this.fyuseCameraPlus = fyuseCameraPlus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuCameraCarmodeAlignmentOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuCameraCarmodeAlignmentOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attachment happens below and needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_camera_carmode_alignment_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuCameraCarmodeAlignmentOverlayBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out with id naming the missing view, and the code after the block
    // turns that into the exception message.
    missingId: {
      id = R.id.fyu_car_alignment_view;
      CarAlignmentView fyuCarAlignmentView = rootView.findViewById(id);
      if (fyuCarAlignmentView == null) {
        break missingId;
      }

      // This cast cannot yield null, so no check follows; a root of another type throws
      // ClassCastException instead.
      ConstraintLayout fyuseCameraCarmodeOverlayRoot = (ConstraintLayout) rootView;

      id = R.id.fyuse_camera_plus;
      AppCompatImageView fyuseCameraPlus = rootView.findViewById(id);
      if (fyuseCameraPlus == null) {
        break missingId;
      }

      return new FyuCameraCarmodeAlignmentOverlayBinding((ConstraintLayout) rootView,
          fyuCarAlignmentView, fyuseCameraCarmodeOverlayRoot, fyuseCameraPlus);
    }
    // For example, without fyuse_camera_plus the message ends with that view's full resource name,
    // "...:id/fyuse_camera_plus".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
