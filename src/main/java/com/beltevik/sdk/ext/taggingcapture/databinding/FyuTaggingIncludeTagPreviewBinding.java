/*
 * Binds the tag preview layout to typed fields. The layout is a ConstraintLayout holding a tag
 * view and a scroll view with nested containers. The inflate overloads load the layout and hand
 * its root to bind, which looks up each child by id in declaration order. bind throws a
 * NullPointerException with the resource name of the first required view it cannot find. The top
 * and bottom guidelines are optional and become null when absent, and the root doubles as the
 * preview container.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.beltevik.sdk.ext.taggingcapture.internal.widget.LocalTagView;

public final class FyuTaggingIncludeTagPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LocalTagView carModeTagPreview;

  @NonNull
  public final ConstraintLayout carModeTagPreviewContainer;

  /**
   * Null when the layout in use has no bottom guideline. The top guideline below behaves the same
   * way.
   */
  @Nullable
  public final Guideline carModeTagPreviewGuidelineBottom;

  @NonNull
  public final Guideline carModeTagPreviewGuidelineCenter;

  @Nullable
  public final Guideline carModeTagPreviewGuidelineTop;

  @NonNull
  public final ScrollView carModeTagPreviewScrollView;

  @NonNull
  public final LinearLayout carModeTagPreviewScrollViewContainer;

  /**
   * Two distinct ids feed these fields: carMode_tagPreviewScrollViewContainer resolves to a
   * LinearLayout and carMode_tagPreviewScrollView_container to a ConstraintLayout. The second
   * field carries a 1 suffix to keep the names apart.
   */
  @NonNull
  public final ConstraintLayout carModeTagPreviewScrollViewContainer1;

  private FyuTaggingIncludeTagPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull LocalTagView carModeTagPreview,
      @NonNull ConstraintLayout carModeTagPreviewContainer,
      @Nullable Guideline carModeTagPreviewGuidelineBottom,
      @NonNull Guideline carModeTagPreviewGuidelineCenter,
      @Nullable Guideline carModeTagPreviewGuidelineTop,
      @NonNull ScrollView carModeTagPreviewScrollView,
      @NonNull LinearLayout carModeTagPreviewScrollViewContainer,
      @NonNull ConstraintLayout carModeTagPreviewScrollViewContainer1) {
    this.rootView = rootView;
    this.carModeTagPreview = carModeTagPreview;
    this.carModeTagPreviewContainer = carModeTagPreviewContainer;
    this.carModeTagPreviewGuidelineBottom = carModeTagPreviewGuidelineBottom;
    this.carModeTagPreviewGuidelineCenter = carModeTagPreviewGuidelineCenter;
    this.carModeTagPreviewGuidelineTop = carModeTagPreviewGuidelineTop;
    this.carModeTagPreviewScrollView = carModeTagPreviewScrollView;
    this.carModeTagPreviewScrollViewContainer = carModeTagPreviewScrollViewContainer;
    this.carModeTagPreviewScrollViewContainer1 = carModeTagPreviewScrollViewContainer1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeTagPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is created detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingIncludeTagPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. It receives the view below only when attachToParent
    // is true, and bind always gets the inflated root.
    View root = inflater.inflate(R.layout.fyu_tagging_include_tag_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingIncludeTagPreviewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.carMode_tagPreview;
      LocalTagView carModeTagPreview = rootView.findViewById(id);
      if (carModeTagPreview == null) {
        break missingId;
      }

      // Taken from the root by cast. A root that is not a ConstraintLayout throws
      // ClassCastException before any later lookup runs.
      ConstraintLayout carModeTagPreviewContainer = (ConstraintLayout) rootView;

      // No break follows this lookup, so an absent bottom guideline leaves the field null instead
      // of ending the bind.
      id = R.id.carMode_tagPreviewGuidelineBottom;
      Guideline carModeTagPreviewGuidelineBottom = rootView.findViewById(id);

      id = R.id.carMode_tagPreviewGuidelineCenter;
      Guideline carModeTagPreviewGuidelineCenter = rootView.findViewById(id);
      if (carModeTagPreviewGuidelineCenter == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreviewGuidelineTop;
      Guideline carModeTagPreviewGuidelineTop = rootView.findViewById(id);

      id = R.id.carMode_tagPreviewScrollView;
      ScrollView carModeTagPreviewScrollView = rootView.findViewById(id);
      if (carModeTagPreviewScrollView == null) {
        break missingId;
      }

      id = R.id.carMode_tagPreviewScrollViewContainer;
      LinearLayout carModeTagPreviewScrollViewContainer = rootView.findViewById(id);
      if (carModeTagPreviewScrollViewContainer == null) {
        break missingId;
      }

      // This id uses the underscore form and differs from the LinearLayout id above. If the two
      // were swapped, the assignment would throw ClassCastException at runtime.
      id = R.id.carMode_tagPreviewScrollView_container;
      ConstraintLayout carModeTagPreviewScrollViewContainer1 = rootView.findViewById(id);
      if (carModeTagPreviewScrollViewContainer1 == null) {
        break missingId;
      }

      return new FyuTaggingIncludeTagPreviewBinding((ConstraintLayout) rootView, carModeTagPreview,
          carModeTagPreviewContainer, carModeTagPreviewGuidelineBottom,
          carModeTagPreviewGuidelineCenter, carModeTagPreviewGuidelineTop,
          carModeTagPreviewScrollView, carModeTagPreviewScrollViewContainer,
          carModeTagPreviewScrollViewContainer1);
    }
    // Only the id of the failed required lookup reaches here. The optional guideline ids are
    // overwritten by the next required lookup, so they are never reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
