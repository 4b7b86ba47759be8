/*
 * Binds a layout with two LocalFyuseView previews, one child and one main, inflated directly into
 * a caller's parent, which then serves as the binding's root. inflate adds the views and calls
 * bind on parent. bind looks up the child preview first and then the main one, and either returns
 * a binding holding both or throws naming the first missing id.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.viewer.ext.localfyuse.LocalFyuseView;

public final class CarmodeMergeFyusePreviewsBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LocalFyuseView carModeFyuseChildPreview;

  @NonNull
  public final LocalFyuseView carModeFyuseMainPreview;

  private CarmodeMergeFyusePreviewsBinding(@NonNull View rootView,
      @NonNull LocalFyuseView carModeFyuseChildPreview,
      @NonNull LocalFyuseView carModeFyuseMainPreview) {
    this.rootView = rootView;
    this.carModeFyuseChildPreview = carModeFyuseChildPreview;
    this.carModeFyuseMainPreview = carModeFyuseMainPreview;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeMergeFyusePreviewsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not checked at run time, so a null parent fails here with a named exception.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Adds the layout's views into parent rather than returning a separate root.
    inflater.inflate(R.layout.carmode_merge_fyuse_previews, parent);
    // The lookups then run over parent's whole subtree.
    return bind(parent);
  }

  @NonNull
  public static CarmodeMergeFyusePreviewsBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id and report it.
    int id;
    missingId: {
      // The child preview is checked first, so if both previews are missing the message names
      // carMode_fyuseChildPreview.
      id = R.id.carMode_fyuseChildPreview;
      LocalFyuseView carModeFyuseChildPreview = rootView.findViewById(id);
      if (carModeFyuseChildPreview == null) {
        break missingId;
      }

      id = R.id.carMode_fyuseMainPreview;
      LocalFyuseView carModeFyuseMainPreview = rootView.findViewById(id);
      if (carModeFyuseMainPreview == null) {
        break missingId;
      }

      return new CarmodeMergeFyusePreviewsBinding(rootView, carModeFyuseChildPreview,
          carModeFyuseMainPreview);
    }
    // Resource name of whichever id was being looked up when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
