/*
 * Binds the damage tag preview layout, whose only required views are its root and an included
 * toolbar. Both inflate paths build the tree from R.layout.carmode_fragment_damage_tag_preview and
 * pass its root to bind. bind casts the root, then looks up and wraps the toolbar, and either
 * returns a finished binding or throws a NullPointerException naming the missing id.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;

public final class CarmodeFragmentDamageTagPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  private CarmodeFragmentDamageTagPreviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentDamageTagPreviewBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentDamageTagPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.carmode_fragment_damage_tag_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentDamageTagPreviewBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // The root is cast without a lookup, so rootView and carModeRoot end up as the same
      // ConstraintLayout; any other root type throws ClassCastException.
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      // The toolbar include is wrapped in its own binding, so its inner views are reached through
      // carModeToolbar and not through this class.
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      return new CarmodeFragmentDamageTagPreviewBinding((ConstraintLayout) rootView, carModeRoot,
          binding_carModeToolbar);
    }
    // Only the toolbar lookup can fail, so the name reported here is always that of
    // carMode_toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
