/*
 * Gives typed access to the carmode_list_item_header layout: an image and two text views under a
 * ConstraintLayout root. inflate inflates the layout, optionally attaches it to a parent, and
 * delegates to bind. bind resolves the three children by id and returns a binding only when all
 * are present, through the private constructor. Unlike the container-style bindings, the root is
 * not exposed as a separate field and is reachable only through getRoot.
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

public final class CarmodeListItemHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cmGuide;

  @NonNull
  public final MaterialTextView cmHeader;

  @NonNull
  public final MaterialTextView cmHeaderSubLine;

  private CarmodeListItemHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cmGuide, @NonNull MaterialTextView cmHeader,
      @NonNull MaterialTextView cmHeaderSubLine) {
    this.rootView = rootView;
    this.cmGuide = cmGuide;
    this.cmHeader = cmHeader;
    this.cmHeaderSubLine = cmHeaderSubLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListItemHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to generate LayoutParams. attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.carmode_list_item_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeListItemHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    // Lookups run cm_guide, cm_header, cm_header_subLine. For example, a layout missing both text
    // views reports cm_header.
    missingId: {
      id = R.id.cm_guide;
      AppCompatImageView cmGuide = rootView.findViewById(id);
      if (cmGuide == null) {
        break missingId;
      }

      id = R.id.cm_header;
      MaterialTextView cmHeader = rootView.findViewById(id);
      if (cmHeader == null) {
        break missingId;
      }

      id = R.id.cm_header_subLine;
      MaterialTextView cmHeaderSubLine = rootView.findViewById(id);
      if (cmHeaderSubLine == null) {
        break missingId;
      }

      // The root is cast only here, after all three lookups. A non-ConstraintLayout root with
      // every id present throws ClassCastException at this point.
      return new CarmodeListItemHeaderBinding((ConstraintLayout) rootView, cmGuide, cmHeader,
          cmHeaderSubLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the full resource name of the first missing id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
