/*
 * Inflates or binds the damage-tag preview layout and keeps typed references to its type edit
 * text, label and toggle. Both inflate overloads end in bind, which casts the root to
 * ConstraintLayout, then looks up the three children in that order and throws a
 * NullPointerException naming the first id not found. The root is exposed both as rootView through
 * getRoot and as carModeDamageTagPreviewRoot.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeIncludeDamageTagPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, set by casting the root in bind.
   */
  @NonNull
  public final ConstraintLayout carModeDamageTagPreviewRoot;

  /**
   * Editable field for the tag type, found by carMode_tagPreview_typeEditText.
   */
  @NonNull
  public final AppCompatEditText carModeTagPreviewTypeEditText;

  @NonNull
  public final MaterialTextView carModeTagPreviewTypeLabel;

  /**
   * Image view found by carMode_tagPreview_typeToggle; must be an AppCompatImageView or subclass.
   */
  @NonNull
  public final AppCompatImageView carModeTagPreviewTypeToggle;

  private CarmodeIncludeDamageTagPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeDamageTagPreviewRoot,
      @NonNull AppCompatEditText carModeTagPreviewTypeEditText,
      @NonNull MaterialTextView carModeTagPreviewTypeLabel,
      @NonNull AppCompatImageView carModeTagPreviewTypeToggle) {
    this.rootView = rootView;
    this.carModeDamageTagPreviewRoot = carModeDamageTagPreviewRoot;
    this.carModeTagPreviewTypeEditText = carModeTagPreviewTypeEditText;
    this.carModeTagPreviewTypeLabel = carModeTagPreviewTypeLabel;
    this.carModeTagPreviewTypeToggle = carModeTagPreviewTypeToggle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeIncludeDamageTagPreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Produces a detached root with no parent layout params applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeIncludeDamageTagPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView below, not by the inflater, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.carmode_include_damage_tag_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeIncludeDamageTagPreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first view that could not be found.
    int id;
    // The first lookup to fail decides the message: with the label and toggle both absent it names
    // carMode_tagPreview_typeLabel, checked before the toggle.
    missingId: {
      // A root of any other class fails here with ClassCastException before the children are
      // searched.
      ConstraintLayout carModeDamageTagPreviewRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_tagPreview_typeEditText;
      // findViewById searches the root and its descendants; a view under this id of another type
      // fails with ClassCastException.
      AppCompatEditText carModeTagPreviewTypeEditText = rootView.findViewById(id);
      if (carModeTagPreviewTypeEditText == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreview_typeLabel;
      MaterialTextView carModeTagPreviewTypeLabel = rootView.findViewById(id);
      if (carModeTagPreviewTypeLabel == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreview_typeToggle;
      AppCompatImageView carModeTagPreviewTypeToggle = rootView.findViewById(id);
      if (carModeTagPreviewTypeToggle == null) {
        break missingId;
      }

      // Reached only when all three lookups returned non-null views.
      return new CarmodeIncludeDamageTagPreviewBinding((ConstraintLayout) rootView,
          carModeDamageTagPreviewRoot, carModeTagPreviewTypeEditText, carModeTagPreviewTypeLabel,
          carModeTagPreviewTypeToggle);
    }
    // getResourceName gives the full name of the id that failed, used in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
