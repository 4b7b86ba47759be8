/*
 * Binds the edit screen layout: a CoordinatorLayout root holding an app bar, a toolbar and a
 * RecyclerView, all kept as plain views with no included sub-bindings. Inflation feeds the root to
 * bind, which checks the three ids in order and builds the binding only when all of them are
 * present. The first id found absent is named in a NullPointerException.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.appbar.AppBarLayout;

public final class CarmodeFragmentEditBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout carModeAppBar;

  @NonNull
  public final CoordinatorLayout carModeRoot;

  @NonNull
  public final Toolbar carModeToolbar;

  @NonNull
  public final RecyclerView recyclerView;

  private CarmodeFragmentEditBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout carModeAppBar, @NonNull CoordinatorLayout carModeRoot,
      @NonNull Toolbar carModeToolbar, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.carModeAppBar = carModeAppBar;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; the view is added to it below, and
    // only when attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.carmode_fragment_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentEditBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.carMode_appBar;
      AppBarLayout carModeAppBar = (AppBarLayout) rootView.findViewById(id);
      if (carModeAppBar == null) {
        break missingId;
      }

      // Unlike the other fields, the root needs no lookup; it is the same object stored as
      // rootView, and a root that is not a CoordinatorLayout throws ClassCastException.
      CoordinatorLayout carModeRoot = (CoordinatorLayout) rootView;

      id = R.id.carMode_toolbar;
      // This is the AppCompat Toolbar type, so the layout must declare carMode_toolbar as that
      // class or a subclass, or the cast throws ClassCastException.
      Toolbar carModeToolbar = (Toolbar) rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = (RecyclerView) rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      return new CarmodeFragmentEditBinding((CoordinatorLayout) rootView, carModeAppBar,
          carModeRoot, carModeToolbar, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
