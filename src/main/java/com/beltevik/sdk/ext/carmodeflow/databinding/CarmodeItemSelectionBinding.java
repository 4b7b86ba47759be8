/*
 * Wraps the carmode_item_selection layout, whose root is itself the single MaterialTextView. No
 * child lookup takes place. bind casts the root once and stores it as both the root and the text
 * field. inflate creates the view, optionally adds it to a parent, and delegates to bind.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeItemSelectionBinding implements ViewBinding {
  @NonNull
  private final MaterialTextView rootView;

  @NonNull
  public final MaterialTextView text;

  private CarmodeItemSelectionBinding(@NonNull MaterialTextView rootView,
      @NonNull MaterialTextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public MaterialTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeItemSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeItemSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.carmode_item_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeItemSelectionBinding bind(@NonNull View rootView) {
    // The explicit check gives a null argument a NullPointerException labelled "rootView" rather
    // than a failure inside the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text and rootView end up the same object. A root of any other type throws ClassCastException
    // here.
    MaterialTextView text = (MaterialTextView) rootView;

    return new CarmodeItemSelectionBinding((MaterialTextView) rootView, text);
  }
}
