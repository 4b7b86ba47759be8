/*
 * Wraps the inflated static-image capture screen and exposes each of its required views as a final
 * field, so callers reach them without doing their own lookups. Both inflate paths build the tree
 * from R.layout.carmode_fragment_capture_static_image and pass its root to bind. bind looks up
 * every id in a fixed order and wraps the five included sub-layouts in their own binding classes.
 * Only after that does it call the private constructor. A binding is therefore either complete,
 * with every field non-null, or never created: the first absent id ends the lookup with a
 * NullPointerException that names it.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeCameraPreviewBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMenuBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMessageBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeProgressBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingMergeCameraToggleBinding;

/**
 * Instances hold no state beyond the views passed to the constructor, each assigned once and never
 * reassigned.
 */
public final class CarmodeFragmentCaptureStaticImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds a binding for the included menu layout rather than a plain view, so the menu's children
   * are reached through that binding's own fields.
   */
  @NonNull
  public final FyuTaggingIncludeMenuBinding carModeButtonMenu;

  @NonNull
  public final AppCompatImageView carModeGuide;

  @NonNull
  public final AppCompatSeekBar carModeGuideControl;

  @NonNull
  public final FrameLayout carModeGuideControlContainer;

  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  @NonNull
  public final FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer;

  @NonNull
  public final FyuTaggingIncludeProgressBinding carModeProgress;

  /**
   * This is the same object as the private rootView, since bind passes the cast root for both.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  @NonNull
  public final FyuTaggingMergeCameraToggleBinding carModeWideAngleToggleContainer;

  /**
   * Private so that instances come only from bind, which has already null-checked every argument.
   */
  private CarmodeFragmentCaptureStaticImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull FyuTaggingIncludeMenuBinding carModeButtonMenu,
      @NonNull AppCompatImageView carModeGuide, @NonNull AppCompatSeekBar carModeGuideControl,
      @NonNull FrameLayout carModeGuideControlContainer,
      @NonNull FyuTaggingIncludeMessageBinding carModeMessage,
      @NonNull FyuTaggingIncludeCameraPreviewBinding carModePreviewContainer,
      @NonNull FyuTaggingIncludeProgressBinding carModeProgress,
      @NonNull ConstraintLayout carModeRoot, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar,
      @NonNull FyuTaggingMergeCameraToggleBinding carModeWideAngleToggleContainer) {
    this.rootView = rootView;
    this.carModeButtonMenu = carModeButtonMenu;
    this.carModeGuide = carModeGuide;
    this.carModeGuideControl = carModeGuideControl;
    this.carModeGuideControlContainer = carModeGuideControlContainer;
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
  public static CarmodeFragmentCaptureStaticImageBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentCaptureStaticImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that suit the parent without
    // attaching; attaching is done below only when asked, so bind always receives the layout's own
    // root and never the parent.
    View root = inflater.inflate(R.layout.carmode_fragment_capture_static_image, parent, false);
    if (attachToParent) {
      // Calling with attachToParent true and a null parent fails here with a NullPointerException,
      // so a parent is required in that case.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentCaptureStaticImageBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // Lookups run in this order, and when several ids are absent only the first one reached is
      // reported; e.g. with both carMode_guide and carMode_message gone, the exception names
      // carMode_guide.
      id = R.id.carMode_buttonMenu;
      View carModeButtonMenu = rootView.findViewById(id);
      if (carModeButtonMenu == null) {
        break missingId;
      }
      // The raw view found for an include is handed to that layout's own bind before the next id
      // is checked.
      FyuTaggingIncludeMenuBinding binding_carModeButtonMenu = FyuTaggingIncludeMenuBinding.bind(carModeButtonMenu);

      id = R.id.carMode_guide;
      // The cast assumes the layout declares this id on an AppCompatImageView or a subclass; any
      // other type fails with ClassCastException rather than the missing-view exception.
      AppCompatImageView carModeGuide = (AppCompatImageView) rootView.findViewById(id);
      if (carModeGuide == null) {
        break missingId;
      }

      id = R.id.carMode_guide_control;
      AppCompatSeekBar carModeGuideControl = (AppCompatSeekBar) rootView.findViewById(id);
      if (carModeGuideControl == null) {
        break missingId;
      }

      id = R.id.carMode_guide_controlContainer;
      FrameLayout carModeGuideControlContainer = (FrameLayout) rootView.findViewById(id);
      if (carModeGuideControlContainer == null) {
        break missingId;
      }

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

      // The root itself becomes carModeRoot with no lookup and no null check; a root that is not a
      // ConstraintLayout throws ClassCastException here.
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

      // Reached only when every lookup has succeeded, so all constructor arguments are non-null;
      // the root is passed twice, as rootView and as carModeRoot.
      return new CarmodeFragmentCaptureStaticImageBinding((ConstraintLayout) rootView,
          binding_carModeButtonMenu, carModeGuide, carModeGuideControl,
          carModeGuideControlContainer, binding_carModeMessage, binding_carModePreviewContainer,
          binding_carModeProgress, carModeRoot, binding_carModeToolbar,
          binding_carModeWideAngleToggleContainer);
    }
    // id still holds the value set just before the failed lookup, and getResourceName turns it
    // into a name of the form package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
