/*
 * Wraps the list image item layout, a RelativeLayout root holding an image, a label and a fyuse
 * indicator image, in a holder with those views as final fields. bind looks up each child by ID in
 * a fixed order and builds the holder only when all three exist. Otherwise it throws a
 * NullPointerException naming the first one missing.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeviewerListItemImageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AppCompatImageView fyuseIndicator;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final MaterialTextView label;

  private CarmodeviewerListItemImageBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatImageView fyuseIndicator, @NonNull AppCompatImageView image,
      @NonNull MaterialTextView label) {
    this.rootView = rootView;
    this.fyuseIndicator = fyuseIndicator;
    this.image = image;
    this.label = label;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerListItemImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerListItemImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done here instead of by the inflater so that bind sees this item's root; a true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.carmodeviewer_list_item_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerListItemImageBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is fyuseIndicator, image, label, and id is updated before each search, so a
    // break leaves it on the view that was not found.
    missingId: {
      id = R.id.fyuseIndicator;
      AppCompatImageView fyuseIndicator = rootView.findViewById(id);
      if (fyuseIndicator == null) {
        break missingId;
      }

      id = R.id.image;
      AppCompatImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.label;
      MaterialTextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      // The root cast requires the layout's root to be a RelativeLayout.
      return new CarmodeviewerListItemImageBinding((RelativeLayout) rootView, fyuseIndicator,
          image, label);
    }
    // For example, if only label is absent, id is R.id.label and the message ends with its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
