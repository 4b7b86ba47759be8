/*
 * Binds an image list item, a ConstraintLayout root holding two image views and a text view, into
 * one object with a final field for each view. The inflate methods build the view tree and pass
 * its root to bind. bind looks each child up by id and either returns a complete binding or throws
 * a NullPointerException naming the first id it could not find. All fields are set once, in the
 * constructor.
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
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeListItemImageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cmImage;

  @NonNull
  public final ConstraintLayout cmItemContainer;

  @NonNull
  public final MaterialTextView cmLabel;

  @NonNull
  public final AppCompatImageView cmRequired;

  /**
   * Private, so instances come only from bind, which has already checked every view it passes in.
   */
  private CarmodeListItemImageBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cmImage, @NonNull ConstraintLayout cmItemContainer,
      @NonNull MaterialTextView cmLabel, @NonNull AppCompatImageView cmRequired) {
    this.rootView = rootView;
    this.cmImage = cmImage;
    this.cmItemContainer = cmItemContainer;
    this.cmLabel = cmLabel;
    this.cmRequired = cmRequired;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListItemImageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout_ attributes are not turned into layout params, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so a given parent only shapes the root's layout params and the
    // call returns the item root itself, which is what bind needs; attaching is done by hand
    // below.
    View root = inflater.inflate(R.layout.carmode_list_item_image, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeListItemImageBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.cm_image;
      AppCompatImageView cmImage = rootView.findViewById(id);
      if (cmImage == null) {
        break missingId;
      }

      // The container is the root itself; if the root is not a ConstraintLayout this cast throws
      // ClassCastException, even though cm_image was already found.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      id = R.id.cm_label;
      MaterialTextView cmLabel = rootView.findViewById(id);
      if (cmLabel == null) {
        break missingId;
      }

      id = R.id.cm_required;
      AppCompatImageView cmRequired = rootView.findViewById(id);
      if (cmRequired == null) {
        break missingId;
      }

      return new CarmodeListItemImageBinding((ConstraintLayout) rootView, cmImage, cmItemContainer,
          cmLabel, cmRequired);
    }
    // Turns the id held when the block was left into its resource name. For example, a layout that
    // has cm_image but lacks cm_label reports cm_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
