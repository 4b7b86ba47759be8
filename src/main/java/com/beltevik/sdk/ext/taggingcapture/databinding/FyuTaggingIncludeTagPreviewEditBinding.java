/*
 * Binds the tag edit controls: a chip group, a name field with its label, a type label and a type
 * toggle. inflate puts these controls directly inside a caller-supplied parent instead of under a
 * root of their own. It then binds against that parent, so the parent becomes the binding's root
 * and every lookup searches its whole subtree. bind requires all five views and throws a
 * NullPointerException naming the first id it cannot find.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textview.MaterialTextView;

public final class FyuTaggingIncludeTagPreviewEditBinding implements ViewBinding {
  /**
   * Holds whatever view bind was called with. After inflate this is the caller's parent, not a
   * view from this layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ChipGroup carModeTagPreviewChipGroup;

  @NonNull
  public final AppCompatEditText carModeTagPreviewNameEditText;

  @NonNull
  public final MaterialTextView carModeTagPreviewNameLabel;

  @NonNull
  public final MaterialTextView carModeTagPreviewTypeLabel;

  @NonNull
  public final MaterialButton carModeTagPreviewTypeToggle;

  private FyuTaggingIncludeTagPreviewEditBinding(@NonNull View rootView,
      @NonNull ChipGroup carModeTagPreviewChipGroup,
      @NonNull AppCompatEditText carModeTagPreviewNameEditText,
      @NonNull MaterialTextView carModeTagPreviewNameLabel,
      @NonNull MaterialTextView carModeTagPreviewTypeLabel,
      @NonNull MaterialButton carModeTagPreviewTypeToggle) {
    this.rootView = rootView;
    this.carModeTagPreviewChipGroup = carModeTagPreviewChipGroup;
    this.carModeTagPreviewNameEditText = carModeTagPreviewNameEditText;
    this.carModeTagPreviewNameLabel = carModeTagPreviewNameLabel;
    this.carModeTagPreviewTypeLabel = carModeTagPreviewTypeLabel;
    this.carModeTagPreviewTypeToggle = carModeTagPreviewTypeToggle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeTagPreviewEditBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Rejects a null parent up front with the message "parent". The parent is both the inflation
    // target and the binding root, so nothing can proceed without it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the inflated content to the parent. Binding the parent
    // afterwards works because the children now live inside it.
    inflater.inflate(R.layout.fyu_tagging_include_tag_preview_edit, parent);
    return bind(parent);
  }

  @NonNull
  public static FyuTaggingIncludeTagPreviewEditBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      // Lookups cover the parent's whole subtree. If the parent already holds another view with
      // one of these ids, findViewById may return that view instead.
      id = R.id.carMode_tagPreview_chipGroup;
      ChipGroup carModeTagPreviewChipGroup = rootView.findViewById(id);
      if (carModeTagPreviewChipGroup == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreview_nameEditText;
      AppCompatEditText carModeTagPreviewNameEditText = rootView.findViewById(id);
      if (carModeTagPreviewNameEditText == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreview_nameLabel;
      MaterialTextView carModeTagPreviewNameLabel = rootView.findViewById(id);
      if (carModeTagPreviewNameLabel == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreview_typeLabel;
      MaterialTextView carModeTagPreviewTypeLabel = rootView.findViewById(id);
      if (carModeTagPreviewTypeLabel == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreview_typeToggle;
      MaterialButton carModeTagPreviewTypeToggle = rootView.findViewById(id);
      if (carModeTagPreviewTypeToggle == null) {
        break missingId;
      }

      return new FyuTaggingIncludeTagPreviewEditBinding(rootView, carModeTagPreviewChipGroup,
          carModeTagPreviewNameEditText, carModeTagPreviewNameLabel, carModeTagPreviewTypeLabel,
          carModeTagPreviewTypeToggle);
    }
    // Reports only the first required id missing, in the order chipGroup, nameEditText, nameLabel,
    // typeLabel, typeToggle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
