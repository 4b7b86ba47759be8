/*
 * Binds the interior fullscreen screen layout: a ConstraintLayout holding a GLPhotoView for the
 * interior image, close and indicator images, a progress bar, a toolbar and three included
 * sections wrapped in their own binding classes. inflate loads the layout and passes the root to
 * bind. bind resolves eight children in a fixed order and constructs the holder only if all of
 * them are present. The first absent child ends bind with a NullPointerException carrying its
 * resource name, and nothing is built.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.GLPhotoView;

public final class CarmodeviewerInteriorFullscreenActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final CarmodeviewerDamageInfoBinding damageIndicatorContainer;

  @NonNull
  public final CarmodeviewerFeatureInfoBinding featureIndicatorContainer;

  @NonNull
  public final Carmodeviewer360TutorialBinding guideContainer;

  @NonNull
  public final GLPhotoView interior;

  @NonNull
  public final AppCompatImageView interiorIndicator;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final Toolbar toolbar;

  private CarmodeviewerInteriorFullscreenActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView close,
      @NonNull CarmodeviewerDamageInfoBinding damageIndicatorContainer,
      @NonNull CarmodeviewerFeatureInfoBinding featureIndicatorContainer,
      @NonNull Carmodeviewer360TutorialBinding guideContainer, @NonNull GLPhotoView interior,
      @NonNull AppCompatImageView interiorIndicator, @NonNull ProgressBar progress,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.close = close;
    this.damageIndicatorContainer = damageIndicatorContainer;
    this.featureIndicatorContainer = featureIndicatorContainer;
    this.guideContainer = guideContainer;
    this.interior = interior;
    this.interiorIndicator = interiorIndicator;
    this.progress = progress;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerInteriorFullscreenActivityBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerInteriorFullscreenActivityBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent to get layout params without attaching, then attaches on request so
    // that bind receives this layout's root. A true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.carmodeviewer_interior_fullscreen_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerInteriorFullscreenActivityBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order close, damage, feature, guide, interior, interiorIndicator,
    // progress, toolbar, and each first writes its ID to id. A null result breaks to the throw, so
    // id names the earliest missing view and no nested binding after it is created.
    missingId: {
      id = R.id.close;
      AppCompatImageView close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.damageIndicatorContainer;
      View damageIndicatorContainer = rootView.findViewById(id);
      if (damageIndicatorContainer == null) {
        break missingId;
      }
      // The three included sections are found as plain Views and passed to their binding's bind,
      // which builds a nested holder over that subtree. The fields expose those holders rather
      // than the views.
      CarmodeviewerDamageInfoBinding binding_damageIndicatorContainer = CarmodeviewerDamageInfoBinding.bind(damageIndicatorContainer);

      id = R.id.featureIndicatorContainer;
      View featureIndicatorContainer = rootView.findViewById(id);
      if (featureIndicatorContainer == null) {
        break missingId;
      }
      CarmodeviewerFeatureInfoBinding binding_featureIndicatorContainer = CarmodeviewerFeatureInfoBinding.bind(featureIndicatorContainer);

      id = R.id.guideContainer;
      View guideContainer = rootView.findViewById(id);
      if (guideContainer == null) {
        break missingId;
      }
      Carmodeviewer360TutorialBinding binding_guideContainer = Carmodeviewer360TutorialBinding.bind(guideContainer);

      id = R.id.interior;
      // The result type is inferred from the variable, so the view found under this ID must be a
      // GLPhotoView or the assignment throws ClassCastException.
      GLPhotoView interior = rootView.findViewById(id);
      if (interior == null) {
        break missingId;
      }

      id = R.id.interiorIndicator;
      AppCompatImageView interiorIndicator = rootView.findViewById(id);
      if (interiorIndicator == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // Casting the root requires the layout's root to be a ConstraintLayout.
      return new CarmodeviewerInteriorFullscreenActivityBinding((ConstraintLayout) rootView, close,
          binding_damageIndicatorContainer, binding_featureIndicatorContainer,
          binding_guideContainer, interior, interiorIndicator, progress, toolbar);
    }
    // Reached only through a break; for example, with every view present except the toolbar, id
    // equals R.id.toolbar here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
