/*
 * Inflates or binds a layout whose root is itself the LocalFyuseView, so there are no child
 * lookups and no missing-id path. bind only null-checks and casts the root, and both stored fields
 * hold that same object.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.viewer.ext.localfyuse.LocalFyuseView;

public final class CarmodeIncludeMainFyusePreviewBinding implements ViewBinding {
  @NonNull
  private final LocalFyuseView rootView;

  /**
   * Same object as rootView; the layout's only view is its root.
   */
  @NonNull
  public final LocalFyuseView carModeFyuseMainPreview;

  private CarmodeIncludeMainFyusePreviewBinding(@NonNull LocalFyuseView rootView,
      @NonNull LocalFyuseView carModeFyuseMainPreview) {
    this.rootView = rootView;
    this.carModeFyuseMainPreview = carModeFyuseMainPreview;
  }

  @Override
  @NonNull
  public LocalFyuseView getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeIncludeMainFyusePreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeIncludeMainFyusePreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false; addView below does the attaching and needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.carmode_include_main_fyuse_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeIncludeMainFyusePreviewBinding bind(@NonNull View rootView) {
    // Explicit check because no findViewById call would otherwise catch a null root before the
    // cast, which would let null through.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another class fails here with ClassCastException.
    LocalFyuseView carModeFyuseMainPreview = (LocalFyuseView) rootView;

    return new CarmodeIncludeMainFyusePreviewBinding((LocalFyuseView) rootView,
        carModeFyuseMainPreview);
  }
}
