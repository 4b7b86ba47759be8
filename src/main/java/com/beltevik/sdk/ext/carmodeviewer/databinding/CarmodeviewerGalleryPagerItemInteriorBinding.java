/*
 * Wraps the inflated gallery pager item layout in a holder that exposes its image, its indicator
 * container and three nested bindings for the damage, feature and 360 indicators as final fields.
 * inflate loads the layout and hands its root to bind. bind looks up each required child by ID and
 * wraps the three included containers in their own binding classes. It builds the holder only when
 * every lookup succeeds; a missing child aborts bind with a NullPointerException naming that
 * child's resource.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;

public final class CarmodeviewerGalleryPagerItemInteriorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CarmodeviewerDamageInfoBinding damageIndicatorContainer;

  @NonNull
  public final CarmodeviewerFeatureInfoBinding featureIndicatorContainer;

  @NonNull
  public final Carmodeviewer360ButtonBinding fyuseIndicatorContainer;

  @NonNull
  public final AppCompatImageView image;

  @NonNull
  public final RelativeLayout indicatorContainer;

  private CarmodeviewerGalleryPagerItemInteriorBinding(@NonNull RelativeLayout rootView,
      @NonNull CarmodeviewerDamageInfoBinding damageIndicatorContainer,
      @NonNull CarmodeviewerFeatureInfoBinding featureIndicatorContainer,
      @NonNull Carmodeviewer360ButtonBinding fyuseIndicatorContainer,
      @NonNull AppCompatImageView image, @NonNull RelativeLayout indicatorContainer) {
    this.rootView = rootView;
    this.damageIndicatorContainer = damageIndicatorContainer;
    this.featureIndicatorContainer = featureIndicatorContainer;
    this.fyuseIndicatorContainer = fyuseIndicatorContainer;
    this.image = image;
    this.indicatorContainer = indicatorContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerGalleryPagerItemInteriorBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerGalleryPagerItemInteriorBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the root take layout params from it, while attach stays false so that
    // bind receives this layout's root rather than the parent. Attaching is done separately below,
    // and a true attachToParent requires a non-null parent because addView is called on it.
    View root = inflater.inflate(R.layout.carmodeviewer_gallery_pager_item_interior, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerGalleryPagerItemInteriorBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching. The first null result breaks out of this
    // block with id still naming that view, and all later lookups are skipped. For example, if the
    // image view is absent, id is R.id.image when control reaches the throw.
    missingId: {
      id = R.id.damageIndicatorContainer;
      View damageIndicatorContainer = rootView.findViewById(id);
      if (damageIndicatorContainer == null) {
        break missingId;
      }
      // The included container is found as a plain View and passed to its binding's bind, so the
      // field exposes a nested holder over that subtree rather than the view itself.
      CarmodeviewerDamageInfoBinding binding_damageIndicatorContainer = CarmodeviewerDamageInfoBinding.bind(damageIndicatorContainer);

      id = R.id.featureIndicatorContainer;
      View featureIndicatorContainer = rootView.findViewById(id);
      if (featureIndicatorContainer == null) {
        break missingId;
      }
      CarmodeviewerFeatureInfoBinding binding_featureIndicatorContainer = CarmodeviewerFeatureInfoBinding.bind(featureIndicatorContainer);

      id = R.id.fyuseIndicatorContainer;
      View fyuseIndicatorContainer = rootView.findViewById(id);
      if (fyuseIndicatorContainer == null) {
        break missingId;
      }
      Carmodeviewer360ButtonBinding binding_fyuseIndicatorContainer = Carmodeviewer360ButtonBinding.bind(fyuseIndicatorContainer);

      id = R.id.image;
      AppCompatImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.indicatorContainer;
      RelativeLayout indicatorContainer = rootView.findViewById(id);
      if (indicatorContainer == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so bind requires the layout's root to be one;
      // otherwise a ClassCastException is raised instead of the missing-view error.
      return new CarmodeviewerGalleryPagerItemInteriorBinding((RelativeLayout) rootView,
          binding_damageIndicatorContainer, binding_featureIndicatorContainer,
          binding_fyuseIndicatorContainer, image, indicatorContainer);
    }
    // Only reached through a break; getResourceName turns the numeric ID into its full resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
