/*
 * Binds the choice dialog layout, a CoordinatorLayout root holding an app bar, a toolbar and a
 * RecyclerView of choices, to typed fields. Callers either inflate, which loads the layout and
 * then hands its root to bind, or call bind on an existing view tree. bind looks up every child by
 * id and builds the holder only when all three are found; otherwise it throws an exception naming
 * the resource of the first missing id.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.appbar.AppBarLayout;

public final class FyuDialogFragmentChoiceBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final RecyclerView choices;

  @NonNull
  public final Toolbar toolbar;

  private FyuDialogFragmentChoiceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull RecyclerView choices, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.choices = choices;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuDialogFragmentChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false, so a non-null parent only supplies the root's layout params,
   * and then attaches the root with addView; parent must be non-null whenever attachToParent is
   * true.
   */
  @NonNull
  public static FyuDialogFragmentChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fyu_dialog_fragment_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuDialogFragmentChoiceBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The lookups run in the order app bar, choices, toolbar, so if both the app bar and the
    // toolbar are missing, the error names the app bar.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.choices;
      RecyclerView choices = rootView.findViewById(id);
      if (choices == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a CoordinatorLayout, even
      // when all three children were found.
      return new FyuDialogFragmentChoiceBinding((CoordinatorLayout) rootView, appBarLayout,
          choices, toolbar);
    }
    // id still holds the value assigned just before the break, so the message names the view that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
