/*
 * Inflates or binds the guide screen layout and keeps typed references to its eleven looked-up
 * views plus the root. Both inflate overloads end in bind, which looks up each view by id, throws
 * a NullPointerException naming the first id not found, and builds the instance with all
 * references set. The root must be a ConstraintLayout; it is stored both as rootView and as
 * carModeRoot. Unlike a nested include, the toolbar here is taken directly as an androidx Toolbar,
 * so its children are not bound by this class.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.ui.widget.AlignmentView;
import com.beltevik.sdk.viewer.view.FyuseView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeGuideActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AlignmentView carModeAlignmentView;

  @NonNull
  public final MaterialButton carModeButtonEnd;

  @NonNull
  public final MaterialButton carModeButtonStartFirst;

  @NonNull
  public final MaterialTextView carModeMessage;

  /**
   * Same object as rootView; bind casts the root into it rather than searching for a child.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final MaterialTextView carModeTitle;

  /**
   * A plain Toolbar view found by id, with no nested binding wrapped around it.
   */
  @NonNull
  public final Toolbar carModeToolbar;

  @NonNull
  public final AppCompatImageView fyuseCameraGuide;

  @NonNull
  public final FyuseView fyuseCameraGuideFyuse;

  @NonNull
  public final RelativeLayout fyuseCameraInnerRecordArea;

  @NonNull
  public final RelativeLayout fyuseCameraRecordArea;

  @NonNull
  public final ConstraintLayout guideContainer;

  private CarmodeGuideActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AlignmentView carModeAlignmentView, @NonNull MaterialButton carModeButtonEnd,
      @NonNull MaterialButton carModeButtonStartFirst, @NonNull MaterialTextView carModeMessage,
      @NonNull ConstraintLayout carModeRoot, @NonNull MaterialTextView carModeTitle,
      @NonNull Toolbar carModeToolbar, @NonNull AppCompatImageView fyuseCameraGuide,
      @NonNull FyuseView fyuseCameraGuideFyuse, @NonNull RelativeLayout fyuseCameraInnerRecordArea,
      @NonNull RelativeLayout fyuseCameraRecordArea, @NonNull ConstraintLayout guideContainer) {
    this.rootView = rootView;
    this.carModeAlignmentView = carModeAlignmentView;
    this.carModeButtonEnd = carModeButtonEnd;
    this.carModeButtonStartFirst = carModeButtonStartFirst;
    this.carModeMessage = carModeMessage;
    this.carModeRoot = carModeRoot;
    this.carModeTitle = carModeTitle;
    this.carModeToolbar = carModeToolbar;
    this.fyuseCameraGuide = fyuseCameraGuide;
    this.fyuseCameraGuideFyuse = fyuseCameraGuideFyuse;
    this.fyuseCameraInnerRecordArea = fyuseCameraInnerRecordArea;
    this.fyuseCameraRecordArea = fyuseCameraRecordArea;
    this.guideContainer = guideContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeGuideActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached from any parent, so no parent layout params shape the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeGuideActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always receives false; attaching is left to addView below, which throws if
    // attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.carmode_guide_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeGuideActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first view that could not be found.
    int id;
    // Checks run in the written order, so the first missing id wins: with both carMode_buttonEnd
    // and carMode_title absent, the message names carMode_buttonEnd.
    missingId: {
      id = R.id.carMode_alignmentView;
      // findViewById searches the root and every descendant; a view under this id of another class
      // fails the typed assignment with ClassCastException.
      AlignmentView carModeAlignmentView = rootView.findViewById(id);
      if (carModeAlignmentView == null) {
        break missingId;
      }

      id = R.id.carMode_buttonEnd;
      MaterialButton carModeButtonEnd = rootView.findViewById(id);
      if (carModeButtonEnd == null) {
        break missingId;
      }

      id = R.id.carMode_buttonStartFirst;
      MaterialButton carModeButtonStartFirst = rootView.findViewById(id);
      if (carModeButtonStartFirst == null) {
        break missingId;
      }

      id = R.id.carMode_message;
      MaterialTextView carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }

      // The root cast sits after the first four lookups, so a root of the wrong class is only
      // detected once those four views are found, and then fails with ClassCastException instead
      // of the missing-view message.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_title;
      MaterialTextView carModeTitle = rootView.findViewById(id);
      if (carModeTitle == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      // Resolved as androidx.appcompat Toolbar, so the layout must use that class or a subclass
      // under this id.
      Toolbar carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }

      id = R.id.fyuse_camera_guide;
      AppCompatImageView fyuseCameraGuide = rootView.findViewById(id);
      if (fyuseCameraGuide == null) {
        break missingId;
      }

      id = R.id.fyuse_camera_guide_fyuse;
      // Must be a FyuseView or subclass, or the typed assignment throws ClassCastException.
      FyuseView fyuseCameraGuideFyuse = rootView.findViewById(id);
      if (fyuseCameraGuideFyuse == null) {
        break missingId;
      }

      id = R.id.fyuse_camera_inner_record_area;
      // The inner and outer record areas are separate ids, checked inner first, then outer; both
      // must be RelativeLayout.
      RelativeLayout fyuseCameraInnerRecordArea = rootView.findViewById(id);
      if (fyuseCameraInnerRecordArea == null) {
        break missingId;
      }

      id = R.id.fyuse_camera_record_area;
      RelativeLayout fyuseCameraRecordArea = rootView.findViewById(id);
      if (fyuseCameraRecordArea == null) {
        break missingId;
      }

      id = R.id.guide_container;
      // Last check; reaching the return means all eleven lookups succeeded.
      ConstraintLayout guideContainer = rootView.findViewById(id);
      if (guideContainer == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which differs from the lookup order
      // only in where carModeRoot falls; a mismatch of two views with the same type would not be
      // caught by the compiler.
      return new CarmodeGuideActivityBinding((ConstraintLayout) rootView, carModeAlignmentView,
          carModeButtonEnd, carModeButtonStartFirst, carModeMessage, carModeRoot, carModeTitle,
          carModeToolbar, fyuseCameraGuide, fyuseCameraGuideFyuse, fyuseCameraInnerRecordArea,
          fyuseCameraRecordArea, guideContainer);
    }
    // Converts the numeric id to its resource name so the exception says which view was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
