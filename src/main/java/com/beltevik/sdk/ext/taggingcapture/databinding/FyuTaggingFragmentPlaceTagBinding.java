/*
 * Binds the place-tag layout by looking up six required child views under a ConstraintLayout root
 * and exposing each one as a final field. The inflate methods inflate the layout resource and then
 * call bind. bind searches for each ID in a fixed order and wraps the three included layouts in
 * their own binding classes. It either builds the object or throws a NullPointerException that
 * names the first ID it could not find. carModeRoot is the root itself, so it never needs a lookup
 * and cannot be reported missing.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.beltevik.sdk.viewer.ext.localfyuse.LocalFyuseView;

public final class FyuTaggingFragmentPlaceTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout carModeFyuseContainer;

  @NonNull
  public final LocalFyuseView carModeFyuseMainPreview;

  /**
   * The included message layout is held through its own binding, whose root is a MaterialTextView,
   * so callers reach the text view through carModeMessage.carModeMessage.
   */
  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  /**
   * The included progress layout is held the same way, and its root is a ProgressBar.
   */
  @NonNull
  public final FyuTaggingIncludeProgressBinding carModeProgress;

  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final ImageView carModeTagSetter;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private FyuTaggingFragmentPlaceTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout carModeFyuseContainer, @NonNull LocalFyuseView carModeFyuseMainPreview,
      @NonNull FyuTaggingIncludeMessageBinding carModeMessage,
      @NonNull FyuTaggingIncludeProgressBinding carModeProgress,
      @NonNull ConstraintLayout carModeRoot, @NonNull ImageView carModeTagSetter,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeFyuseContainer = carModeFyuseContainer;
    this.carModeFyuseMainPreview = carModeFyuseMainPreview;
    this.carModeMessage = carModeMessage;
    this.carModeProgress = carModeProgress;
    this.carModeRoot = carModeRoot;
    this.carModeTagSetter = carModeTagSetter;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentPlaceTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentPlaceTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is supplied only for its layout params, and attaching is done separately below.
    // attachToParent set to true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_place_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentPlaceTagBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the ID that was not found.
    int id;
    // Each failed lookup breaks out of this block while id still holds the ID just tried, so the
    // code after the block can name it. Only a complete set of views returns from inside the
    // block.
    missingId: {
      id = R.id.carMode_fyuseContainer;
      RelativeLayout carModeFyuseContainer = rootView.findViewById(id);
      if (carModeFyuseContainer == null) {
        break missingId;
      }

      id = R.id.carMode_fyuseMainPreview;
      LocalFyuseView carModeFyuseMainPreview = rootView.findViewById(id);
      if (carModeFyuseMainPreview == null) {
        break missingId;
      }

      id = R.id.carMode_message;
      View carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }
      // The message include is bound as soon as it is found, before the later lookups. If its root
      // is not a MaterialTextView, the cast in that bind throws ClassCastException before any
      // later ID is checked.
      FyuTaggingIncludeMessageBinding binding_carModeMessage = FyuTaggingIncludeMessageBinding.bind(carModeMessage);

      id = R.id.carMode_progress;
      View carModeProgress = rootView.findViewById(id);
      if (carModeProgress == null) {
        break missingId;
      }
      FyuTaggingIncludeProgressBinding binding_carModeProgress = FyuTaggingIncludeProgressBinding.bind(carModeProgress);

      // The root is cast directly instead of being looked up. A root that is not a
      // ConstraintLayout therefore fails with ClassCastException rather than with a missing-ID
      // error.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_tagSetter;
      ImageView carModeTagSetter = rootView.findViewById(id);
      if (carModeTagSetter == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new FyuTaggingFragmentPlaceTagBinding((ConstraintLayout) rootView, carModeFyuseContainer,
          carModeFyuseMainPreview, binding_carModeMessage, binding_carModeProgress, carModeRoot,
          carModeTagSetter, binding_carModeToolbar);
    }
    // getResourceName turns the numeric ID into its full package:type/entry name. For example, if
    // only carMode_tagSetter is absent, the first four lookups succeed, id is left at
    // R.id.carMode_tagSetter, and the message ends with the id/carMode_tagSetter entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
