/*
 * Binds the image management layout: a CoordinatorLayout root with an app bar, a CustomFab, a
 * RecyclerView and a toolbar, each held as a final public field. The two inflate methods create
 * the tree from R.layout.carmode_fragment_image_management and pass its root to bind. bind looks
 * the ids up in a fixed order and constructs the binding only after every one is found. If any id
 * is absent, bind stops at the first one and throws a NullPointerException with that id's resource
 * name, so a returned binding never has a null field.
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
import com.beltevik.sdk.ext.carmodeflow.widget.CustomFab;
import com.google.android.material.appbar.AppBarLayout;

public final class CarmodeFragmentImageManagementBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout carModeAppBar;

  /**
   * Typed as the module's own CustomFab, so the layout must declare this id on that class or a
   * subclass for the cast in bind to succeed.
   */
  @NonNull
  public final CustomFab carModeFab;

  @NonNull
  public final RecyclerView carModeRecyclerView;

  @NonNull
  public final CoordinatorLayout carModeRoot;

  @NonNull
  public final Toolbar carModeToolbar;

  private CarmodeFragmentImageManagementBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout carModeAppBar, @NonNull CustomFab carModeFab,
      @NonNull RecyclerView carModeRecyclerView, @NonNull CoordinatorLayout carModeRoot,
      @NonNull Toolbar carModeToolbar) {
    this.rootView = rootView;
    this.carModeAppBar = carModeAppBar;
    this.carModeFab = carModeFab;
    this.carModeRecyclerView = carModeRecyclerView;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentImageManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment; the caller must add the
    // returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentImageManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.carmode_fragment_image_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentImageManagementBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each lookup sets id before calling findViewById, so a break from any check leaves id at the
    // failed one; e.g. a layout without carMode_fab breaks after the second lookup, and the
    // message names carMode_fab, not carMode_recyclerView.
    missingId: {
      id = R.id.carMode_appBar;
      AppBarLayout carModeAppBar = (AppBarLayout) rootView.findViewById(id);
      if (carModeAppBar == null) {
        break missingId;
      }

      id = R.id.carMode_fab;
      CustomFab carModeFab = (CustomFab) rootView.findViewById(id);
      if (carModeFab == null) {
        break missingId;
      }

      id = R.id.carMode_recyclerView;
      RecyclerView carModeRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (carModeRecyclerView == null) {
        break missingId;
      }

      // The root is reused as carModeRoot rather than looked up, so this binding's two root
      // references are one object.
      CoordinatorLayout carModeRoot = (CoordinatorLayout) rootView;

      id = R.id.carMode_toolbar;
      Toolbar carModeToolbar = (Toolbar) rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }

      return new CarmodeFragmentImageManagementBinding((CoordinatorLayout) rootView, carModeAppBar,
          carModeFab, carModeRecyclerView, carModeRoot, carModeToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
