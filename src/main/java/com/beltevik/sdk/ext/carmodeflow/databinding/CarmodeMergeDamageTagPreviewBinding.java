/*
 * Binds a tag preview layout whose views are inflated straight into a caller's parent, so the
 * binding's root is that parent rather than a new view. inflate adds the views, then bind finds
 * the single LocalTagView by id and throws if it is absent.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.taggingcapture.internal.widget.LocalTagView;

public final class CarmodeMergeDamageTagPreviewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final LocalTagView carModeTagPreview;

  private CarmodeMergeDamageTagPreviewBinding(@NonNull View rootView,
      @NonNull LocalTagView carModeTagPreview) {
    this.rootView = rootView;
    this.carModeTagPreview = carModeTagPreview;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeMergeDamageTagPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is not enforced at run time, so a null parent is rejected here, before inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate adds the layout's views to parent.
    inflater.inflate(R.layout.carmode_merge_damage_tag_preview, parent);
    // bind receives parent, so the lookup covers all of parent and getRoot returns parent.
    return bind(parent);
  }

  @NonNull
  public static CarmodeMergeDamageTagPreviewBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.carMode_tagPreview;
      LocalTagView carModeTagPreview = rootView.findViewById(id);
      if (carModeTagPreview == null) {
        break missingId;
      }

      return new CarmodeMergeDamageTagPreviewBinding(rootView, carModeTagPreview);
    }
    // Resource name of the missing id, used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
