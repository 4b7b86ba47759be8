/*
 * Gives typed access to the carmode_list_item_add layout: a button, an image and a label under a
 * ConstraintLayout root that is also exposed as cmItemContainer. inflate inflates the layout,
 * optionally attaches it to a parent, and hands the root to bind. bind resolves the children in
 * order and stops at the first missing id with a NullPointerException. Only bind calls the private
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeListItemAddBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton cmButton;

  @NonNull
  public final AppCompatImageView cmImage;

  /**
   * Holds the root view itself. bind casts the root into this field as well as into rootView.
   */
  @NonNull
  public final ConstraintLayout cmItemContainer;

  @NonNull
  public final MaterialTextView cmLabel;

  private CarmodeListItemAddBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton cmButton, @NonNull AppCompatImageView cmImage,
      @NonNull ConstraintLayout cmItemContainer, @NonNull MaterialTextView cmLabel) {
    this.rootView = rootView;
    this.cmButton = cmButton;
    this.cmImage = cmImage;
    this.cmItemContainer = cmItemContainer;
    this.cmLabel = cmLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListItemAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies LayoutParams here. A true attachToParent requires the parent to be
    // non-null.
    View root = inflater.inflate(R.layout.carmode_list_item_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeListItemAddBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    // Checks run in order: cm_button, cm_image, the root cast, then cm_label. For example, a
    // LinearLayout root holding all three ids throws ClassCastException at the cast. The same root
    // without cm_button throws the NullPointerException naming cm_button first.
    missingId: {
      id = R.id.cm_button;
      MaterialButton cmButton = rootView.findViewById(id);
      if (cmButton == null) {
        break missingId;
      }

      id = R.id.cm_image;
      AppCompatImageView cmImage = rootView.findViewById(id);
      if (cmImage == null) {
        break missingId;
      }

      // The cast comes between lookups. A wrong root type is detected only after cm_button and
      // cm_image were found.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      id = R.id.cm_label;
      MaterialTextView cmLabel = rootView.findViewById(id);
      if (cmLabel == null) {
        break missingId;
      }

      return new CarmodeListItemAddBinding((ConstraintLayout) rootView, cmButton, cmImage,
          cmItemContainer, cmLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Message contains the full resource name of the id held when the block was left.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
