/*
 * Gives typed access to the carmode_list_item_fyuse layout: a LocalFyuseView, a button, an error
 * overlay with its icon, message and action button, and two Guidelines under a ConstraintLayout
 * root. inflate inflates the layout, optionally attaches it to a parent, and passes the root to
 * bind. bind resolves the eight children in a fixed order and casts the root partway through. It
 * calls the private constructor only when every lookup succeeds, so each public field of an
 * instance is non-null. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.viewer.ext.localfyuse.LocalFyuseView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeListItemFyuseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView carModeErrorIcon;

  @NonNull
  public final MaterialTextView carModeErrorMessage;

  @NonNull
  public final RelativeLayout carModeErrorOverlay;

  @NonNull
  public final MaterialButton carModeErrorViewIssue;

  @NonNull
  public final MaterialButton cmButton;

  @NonNull
  public final LocalFyuseView cmFyuseView;

  /**
   * The root view itself: bind assigns the cast root to this field and to rootView.
   */
  @NonNull
  public final ConstraintLayout cmItemContainer;

  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  private CarmodeListItemFyuseBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView carModeErrorIcon, @NonNull MaterialTextView carModeErrorMessage,
      @NonNull RelativeLayout carModeErrorOverlay, @NonNull MaterialButton carModeErrorViewIssue,
      @NonNull MaterialButton cmButton, @NonNull LocalFyuseView cmFyuseView,
      @NonNull ConstraintLayout cmItemContainer, @NonNull Guideline guidelineEnd,
      @NonNull Guideline guidelineStart) {
    this.rootView = rootView;
    this.carModeErrorIcon = carModeErrorIcon;
    this.carModeErrorMessage = carModeErrorMessage;
    this.carModeErrorOverlay = carModeErrorOverlay;
    this.carModeErrorViewIssue = carModeErrorViewIssue;
    this.cmButton = cmButton;
    this.cmFyuseView = cmFyuseView;
    this.cmItemContainer = cmItemContainer;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListItemFyuseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemFyuseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes LayoutParams only. Attachment is done by addView when requested,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.carmode_list_item_fyuse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeListItemFyuseBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    // The order is errorIcon, errorMessage, errorOverlay, errorViewIssue, cm_button,
    // cm_fyuse_view, the root cast, guideline_end, guideline_start. For example, a layout missing
    // both cm_fyuse_view and guideline_start reports cm_fyuse_view. A FrameLayout root with all
    // ids present throws ClassCastException at the cast.
    missingId: {
      // findViewById searches the root and its descendants, so the error views are found even
      // though they may sit inside the overlay.
      id = R.id.carMode_errorIcon;
      AppCompatImageView carModeErrorIcon = rootView.findViewById(id);
      if (carModeErrorIcon == null) {
        break missingId;
      }

      id = R.id.carMode_errorMessage;
      MaterialTextView carModeErrorMessage = rootView.findViewById(id);
      if (carModeErrorMessage == null) {
        break missingId;
      }

      id = R.id.carMode_errorOverlay;
      RelativeLayout carModeErrorOverlay = rootView.findViewById(id);
      if (carModeErrorOverlay == null) {
        break missingId;
      }

      id = R.id.carMode_errorViewIssue;
      MaterialButton carModeErrorViewIssue = rootView.findViewById(id);
      if (carModeErrorViewIssue == null) {
        break missingId;
      }

      id = R.id.cm_button;
      MaterialButton cmButton = rootView.findViewById(id);
      if (cmButton == null) {
        break missingId;
      }

      id = R.id.cm_fyuse_view;
      LocalFyuseView cmFyuseView = rootView.findViewById(id);
      if (cmFyuseView == null) {
        break missingId;
      }

      // The cast runs after six lookups. A wrong root type is reported only once those six ids
      // have been found.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      // The guidelines are checked after the cast, so a missing guideline on a wrongly typed root
      // surfaces as ClassCastException, not as a missing id.
      id = R.id.guideline_end;
      Guideline guidelineEnd = rootView.findViewById(id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guideline_start;
      Guideline guidelineStart = rootView.findViewById(id);
      if (guidelineStart == null) {
        break missingId;
      }

      return new CarmodeListItemFyuseBinding((ConstraintLayout) rootView, carModeErrorIcon,
          carModeErrorMessage, carModeErrorOverlay, carModeErrorViewIssue, cmButton, cmFyuseView,
          cmItemContainer, guidelineEnd, guidelineStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException message carries the full resource name of the id held at the break.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
