/*
 * Inflates or binds one pager page layout, whose root ConstraintLayout holds an
 * AppCompatImageView. Both inflate overloads end in bind, which finds the image by id, throws a
 * NullPointerException naming carMode_staticImagePagerPreview if it is missing, and stores the
 * root as both rootView and carModeStaticImagePagerPreviewContainer.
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

public final class CarmodeIncludeStaticimagePagerItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView carModeStaticImagePagerPreview;

  /**
   * Same object as rootView; the container is the page's root.
   */
  @NonNull
  public final ConstraintLayout carModeStaticImagePagerPreviewContainer;

  private CarmodeIncludeStaticimagePagerItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView carModeStaticImagePagerPreview,
      @NonNull ConstraintLayout carModeStaticImagePagerPreviewContainer) {
    this.rootView = rootView;
    this.carModeStaticImagePagerPreview = carModeStaticImagePagerPreview;
    this.carModeStaticImagePagerPreviewContainer = carModeStaticImagePagerPreviewContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeIncludeStaticimagePagerItemBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeIncludeStaticimagePagerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.carmode_include_staticimage_pager_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeIncludeStaticimagePagerItemBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first view that could not be found.
    int id;
    // With only one lookup, the break here can only report carMode_staticImagePagerPreview.
    missingId: {
      id = R.id.carMode_staticImagePagerPreview;
      // findViewById searches the root and its descendants; a view under this id that is not an
      // AppCompatImageView fails with ClassCastException.
      AppCompatImageView carModeStaticImagePagerPreview = rootView.findViewById(id);
      if (carModeStaticImagePagerPreview == null) {
        break missingId;
      }

      // The root cast comes after the image lookup, so a wrong-type root is only caught when the
      // image exists, failing with ClassCastException.
      ConstraintLayout carModeStaticImagePagerPreviewContainer = (ConstraintLayout) rootView;

      return new CarmodeIncludeStaticimagePagerItemBinding((ConstraintLayout) rootView,
          carModeStaticImagePagerPreview, carModeStaticImagePagerPreviewContainer);
    }
    // Converts the failed id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
