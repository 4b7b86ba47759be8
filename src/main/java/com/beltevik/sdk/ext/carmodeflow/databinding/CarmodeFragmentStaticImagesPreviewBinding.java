/*
 * Inflates or binds the multi-image preview layout, which pairs a ViewPager2 with a DotIndicator,
 * and keeps typed references to them. Both inflate overloads end in bind, which casts the root to
 * ConstraintLayout, then checks the pager, the indicator and the toolbar in that order and throws
 * a NullPointerException naming the first id not found. The toolbar view is wrapped in a
 * FyuTaggingIncludeToolbarBinding, so callers get a nested binding for it.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.carmodeviewer.internal.widget.DotIndicator;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;

public final class CarmodeFragmentStaticImagesPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; the root layout is exposed under this name as well.
   */
  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final ViewPager2 carModeStaticImagePager;

  @NonNull
  public final DotIndicator carModeStaticImagePagerIndicator;

  /**
   * Nested binding from the carMode_toolbar view, not the view itself.
   */
  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private CarmodeFragmentStaticImagesPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot, @NonNull ViewPager2 carModeStaticImagePager,
      @NonNull DotIndicator carModeStaticImagePagerIndicator,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
    this.carModeStaticImagePager = carModeStaticImagePager;
    this.carModeStaticImagePagerIndicator = carModeStaticImagePagerIndicator;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentStaticImagesPreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Builds a detached root; the caller adds it to a hierarchy or returns it as content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentStaticImagesPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; with attachToParent true the addView call
    // below dereferences parent, so parent must then be non-null.
    View root = inflater.inflate(R.layout.carmode_fragment_static_images_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentStaticImagesPreviewBinding bind(@NonNull View rootView) {
    // Leaves the block with id holding the first view that could not be found.
    int id;
    // Order of checks decides the reported id: if the pager exists but the indicator does not, id
    // still holds carMode_staticImagePagerIndicator when the break runs.
    missingId: {
      // Fails with ClassCastException if the inflated or supplied root is not a ConstraintLayout.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_staticImagePager;
      ViewPager2 carModeStaticImagePager = rootView.findViewById(id);
      if (carModeStaticImagePager == null) {
        break missingId;
      }

      id = R.id.carMode_staticImagePagerIndicator;
      // The found view must be a DotIndicator or the typed assignment throws ClassCastException.
      DotIndicator carModeStaticImagePagerIndicator = rootView.findViewById(id);
      if (carModeStaticImagePagerIndicator == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      // Reached only once all three lookups succeed, so the nested bind never sees a null view.
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new CarmodeFragmentStaticImagesPreviewBinding((ConstraintLayout) rootView,
          carModeRoot, carModeStaticImagePager, carModeStaticImagePagerIndicator,
          binding_carModeToolbar);
    }
    // Only reached through a break, so id is always the id of a view that was looked up and not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
