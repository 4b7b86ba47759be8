/*
 * Gives typed access to the two children of the carmode_item_playlist_selection layout. inflate
 * inflates the layout, optionally attaches it to a parent, and delegates to bind. bind resolves
 * caret and text by id and builds the instance through the private constructor. A missing id ends
 * in a NullPointerException naming it, and a root that is not a ConstraintLayout ends in a
 * ClassCastException.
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

public final class CarmodeItemPlaylistSelectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView caret;

  @NonNull
  public final MaterialTextView text;

  private CarmodeItemPlaylistSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView caret, @NonNull MaterialTextView text) {
    this.rootView = rootView;
    this.caret = caret;
    this.text = text;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeItemPlaylistSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeItemPlaylistSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams for the root without attaching it. A true attachToParent
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.carmode_item_playlist_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeItemPlaylistSelectionBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    // caret is checked before text, so a layout missing both reports caret. The id variable
    // carries the failing id out of the block.
    missingId: {
      id = R.id.caret;
      AppCompatImageView caret = rootView.findViewById(id);
      if (caret == null) {
        break missingId;
      }

      id = R.id.text;
      MaterialTextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups succeed. So a wrong root type is reported
      // only when both ids are present.
      return new CarmodeItemPlaylistSelectionBinding((ConstraintLayout) rootView, caret, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the id that failed, from getResourceName.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
