/*
 * Wraps the interior button layout, whose root LinearLayout holds an image and a text view, in a
 * holder with final fields. inflate loads the layout and calls bind, which finds the two children
 * by ID. bind throws a NullPointerException naming the first child that is missing.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeviewerInteriorButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout interiorIndicatorContainer;

  @NonNull
  public final AppCompatImageView interiorIndicatorImage;

  @NonNull
  public final MaterialTextView interiorIndicatorText;

  private CarmodeviewerInteriorButtonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout interiorIndicatorContainer,
      @NonNull AppCompatImageView interiorIndicatorImage,
      @NonNull MaterialTextView interiorIndicatorText) {
    this.rootView = rootView;
    this.interiorIndicatorContainer = interiorIndicatorContainer;
    this.interiorIndicatorImage = interiorIndicatorImage;
    this.interiorIndicatorText = interiorIndicatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerInteriorButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerInteriorButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done manually after inflation so that bind always gets the button's own root; a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.carmodeviewer_interior_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerInteriorButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // interiorIndicatorContainer is the root itself, not a child found by ID, so it and
      // getRoot() refer to the same view and it is never reported missing. The cast requires the
      // root to be a LinearLayout.
      LinearLayout interiorIndicatorContainer = (LinearLayout) rootView;

      id = R.id.interiorIndicatorImage;
      AppCompatImageView interiorIndicatorImage = rootView.findViewById(id);
      if (interiorIndicatorImage == null) {
        break missingId;
      }

      id = R.id.interiorIndicatorText;
      MaterialTextView interiorIndicatorText = rootView.findViewById(id);
      if (interiorIndicatorText == null) {
        break missingId;
      }

      return new CarmodeviewerInteriorButtonBinding((LinearLayout) rootView,
          interiorIndicatorContainer, interiorIndicatorImage, interiorIndicatorText);
    }
    // id holds the ID of the lookup that failed, for example R.id.interiorIndicatorText when the
    // image was found but the text was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
