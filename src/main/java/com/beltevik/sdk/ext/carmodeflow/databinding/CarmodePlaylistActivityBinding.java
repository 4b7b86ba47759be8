/*
 * Binds the views of the carmode_playlist_activity layout to typed fields. inflate creates the
 * view tree and hands it to bind, and bind can also be called on an existing tree. bind resolves
 * all six child views by ID and builds an instance only when every one is found, so no field is
 * ever null.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodePlaylistActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout carModeAppBar;

  @NonNull
  public final View carModeDivider;

  @NonNull
  public final MaterialTextView carModeDriverSideLabel;

  @NonNull
  public final MaterialButton carModeDriverSideToggle;

  @NonNull
  public final RecyclerView carModeRecyclerView;

  @NonNull
  public final Toolbar carModeToolbar;

  /**
   * Private, so bind is the only way to create an instance.
   */
  private CarmodePlaylistActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout carModeAppBar, @NonNull View carModeDivider,
      @NonNull MaterialTextView carModeDriverSideLabel,
      @NonNull MaterialButton carModeDriverSideToggle, @NonNull RecyclerView carModeRecyclerView,
      @NonNull Toolbar carModeToolbar) {
    this.rootView = rootView;
    this.carModeAppBar = carModeAppBar;
    this.carModeDivider = carModeDivider;
    this.carModeDriverSideLabel = carModeDriverSideLabel;
    this.carModeDriverSideToggle = carModeDriverSideToggle;
    this.carModeRecyclerView = carModeRecyclerView;
    this.carModeToolbar = carModeToolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodePlaylistActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodePlaylistActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself; a given parent only supplies layout params, and
    // attachment is done by hand below.
    View root = inflater.inflate(R.layout.carmode_playlist_activity, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodePlaylistActivityBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out with id still naming the view just searched for, and the failure
    // path below reports it. Reaching the return means all six views were found.
    missingId: {
      // id is set before each lookup because the failure path reads it.
      id = R.id.carMode_appBar;
      AppBarLayout carModeAppBar = rootView.findViewById(id);
      if (carModeAppBar == null) {
        break missingId;
      }

      id = R.id.carMode_divider;
      View carModeDivider = rootView.findViewById(id);
      if (carModeDivider == null) {
        break missingId;
      }

      id = R.id.carMode_driverSideLabel;
      MaterialTextView carModeDriverSideLabel = rootView.findViewById(id);
      if (carModeDriverSideLabel == null) {
        break missingId;
      }

      id = R.id.carMode_driverSideToggle;
      MaterialButton carModeDriverSideToggle = rootView.findViewById(id);
      if (carModeDriverSideToggle == null) {
        break missingId;
      }

      id = R.id.carMode_recyclerView;
      RecyclerView carModeRecyclerView = rootView.findViewById(id);
      if (carModeRecyclerView == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      Toolbar carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }

      // The root cast runs last, so a root that is not a ConstraintLayout throws
      // ClassCastException only when no view is missing.
      return new CarmodePlaylistActivityBinding((ConstraintLayout) rootView, carModeAppBar,
          carModeDivider, carModeDriverSideLabel, carModeDriverSideToggle, carModeRecyclerView,
          carModeToolbar);
    }
    // Example: if carMode_divider is absent, the message ends with its resource name,
    // "...:id/carMode_divider".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
