/*
 * Binds the fyu_dialog_fragment_damage_tag_selection layout to typed fields: an app bar, a
 * toolbar, a button, a text view, a DamageTagView and the root itself. inflate builds the tree and
 * hands it to bind. bind looks up the five children by ID in a fixed order and throws on the first
 * one absent, building an instance only when all are present.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.carmodeflow.widget.DamageTagView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class FyuDialogFragmentDamageTagSelectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialButton button;

  @NonNull
  public final MaterialTextView choiceName;

  /**
   * Refers to the same ConstraintLayout as rootView rather than to a child view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final DamageTagView damageTagView;

  @NonNull
  public final Toolbar toolbar;

  private FyuDialogFragmentDamageTagSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull MaterialButton button,
      @NonNull MaterialTextView choiceName, @NonNull ConstraintLayout container,
      @NonNull DamageTagView damageTagView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.button = button;
    this.choiceName = choiceName;
    this.container = container;
    this.damageTagView = damageTagView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuDialogFragmentDamageTagSelectionBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuDialogFragmentDamageTagSelectionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached. The parent, if given, only provides layout params until the
    // optional addView below.
    View root = inflater.inflate(R.layout.fyu_dialog_fragment_damage_tag_selection, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, so that case needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuDialogFragmentDamageTagSelectionBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Lookups run in field order, so when several views are missing the exception names only the
    // first. For example, if both R.id.appBarLayout and R.id.toolbar are absent, it names
    // R.id.appBarLayout.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.button;
      MaterialButton button = rootView.findViewById(id);
      if (button == null) {
        break missingId;
      }

      id = R.id.choiceName;
      MaterialTextView choiceName = rootView.findViewById(id);
      if (choiceName == null) {
        break missingId;
      }

      // Taken from the root instead of by findViewById, so it cannot be missing. id is left
      // unchanged here because no failure can occur at this step.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.damage_tag_view;
      DamageTagView damageTagView = rootView.findViewById(id);
      if (damageTagView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // If the root is not a ConstraintLayout, this cast throws ClassCastException before any
      // instance exists.
      return new FyuDialogFragmentDamageTagSelectionBinding((ConstraintLayout) rootView,
          appBarLayout, button, choiceName, container, damageTagView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
