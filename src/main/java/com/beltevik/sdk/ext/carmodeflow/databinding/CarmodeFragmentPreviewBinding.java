/*
 * Holds the views of carmode_fragment_preview: the pager for the static images, its dot indicator,
 * and the included toolbar. inflate builds the layout and passes it to bind. bind finds the three
 * views in order and builds the holder only when all are present. Otherwise it throws a
 * NullPointerException naming the first missing id.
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

/**
 * The preview screen: the static images pager, its dots and the toolbar; the capture preview, bottom buttons and upload progress are merged into the root.
 */
public final class CarmodeFragmentPreviewBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind casts it to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The pager that shows the static images; PreviewPagerUtils adds and removes its item
   * decorations.
   */
  @NonNull
  public final ViewPager2 carModeStaticImagePager;

  /**
   * The dots under the pager, held as their own view type.
   */
  @NonNull
  public final DotIndicator carModeStaticImagePagerIndicator;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  /**
   * Private, so callers get an instance only through inflate or bind.
   */
  private CarmodeFragmentPreviewBinding(@NonNull ConstraintLayout rootView, @NonNull ViewPager2 carModeStaticImagePager, @NonNull DotIndicator carModeStaticImagePagerIndicator, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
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
  public static CarmodeFragmentPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the parent's layout params apply, then attached only if asked;
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.carmode_fragment_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first; id tracks each lookup so the error names the view that is absent.
      id = R.id.carMode_staticImagePager;
      ViewPager2 carModeStaticImagePager = rootView.findViewById(id);
      if (carModeStaticImagePager == null) {
        break missingId;
      }

      id = R.id.carMode_staticImagePagerIndicator;
      // A view with this id but not a DotIndicator throws ClassCastException rather than the
      // missing-view error.
      DotIndicator carModeStaticImagePagerIndicator = rootView.findViewById(id);
      if (carModeStaticImagePagerIndicator == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      // The toolbar is an included layout, so its binding is built from the found view.
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new CarmodeFragmentPreviewBinding((ConstraintLayout) rootView, carModeStaticImagePager, carModeStaticImagePagerIndicator, binding_carModeToolbar);
    }
    // The last id tried becomes its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
