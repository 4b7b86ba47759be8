/*
 * Binds the permission screen: a ConstraintLayout root with an included toolbar and a button, an
 * image and a text for the missing-permission state. bind casts the root, binds the toolbar
 * include, then finds the three widgets by id, throwing an exception that names the first one not
 * found. inflate loads the layout and delegates to bind, and the root is exposed both through
 * getRoot and as carModeRoot.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class FyuTaggingFragmentPermissionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This is the same object as the root view; it is cast from rootView, not found by id.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  @NonNull
  public final MaterialButton missingPermissionButton;

  @NonNull
  public final AppCompatImageView missingPermissionImage;

  @NonNull
  public final MaterialTextView missingPermissionText;

  private FyuTaggingFragmentPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar,
      @NonNull MaterialButton missingPermissionButton,
      @NonNull AppCompatImageView missingPermissionImage,
      @NonNull MaterialTextView missingPermissionText) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
    this.missingPermissionButton = missingPermissionButton;
    this.missingPermissionImage = missingPermissionImage;
    this.missingPermissionText = missingPermissionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params; attachment happens via addView and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentPermissionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Here the cast comes before any lookup, so a root of the wrong type fails with
      // ClassCastException before a missing view could be reported.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      // An exception from the nested toolbar bind is not caught here and propagates as it is.
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      id = R.id.missing_permission_button;
      // findViewById returns a generic type, so a view of another class under this id would fail
      // with ClassCastException at this assignment instead of taking the missing-view path.
      MaterialButton missingPermissionButton = rootView.findViewById(id);
      if (missingPermissionButton == null) {
        break missingId;
      }

      id = R.id.missing_permission_image;
      AppCompatImageView missingPermissionImage = rootView.findViewById(id);
      if (missingPermissionImage == null) {
        break missingId;
      }

      // The order is toolbar, button, image, text. For example, with both the button and the text
      // absent, the button id is reported.
      id = R.id.missing_permission_text;
      MaterialTextView missingPermissionText = rootView.findViewById(id);
      if (missingPermissionText == null) {
        break missingId;
      }

      return new FyuTaggingFragmentPermissionBinding((ConstraintLayout) rootView, carModeRoot,
          binding_carModeToolbar, missingPermissionButton, missingPermissionImage,
          missingPermissionText);
    }
    // id holds the last value assigned before the break, and it is resolved to its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
