/*
 * Binds a layout whose root is a FragmentContainerView. That same view is exposed both as the root
 * and as navHostFragment, so bind needs no child lookups and only checks and casts the root.
 * inflate creates the view and hands it to bind.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;

public final class CarmodeNavActivityBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView navHostFragment;

  private CarmodeNavActivityBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView navHostFragment) {
    this.rootView = rootView;
    this.navHostFragment = navHostFragment;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeNavActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeNavActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the container itself, which bind casts;
    // attaching follows by hand.
    View root = inflater.inflate(R.layout.carmode_nav_activity, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeNavActivityBinding bind(@NonNull View rootView) {
    // Needed because casting null succeeds in Java; without this check a null root would give a
    // binding holding nulls.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a FragmentContainerView; the field then refers
    // to the root itself.
    FragmentContainerView navHostFragment = (FragmentContainerView) rootView;

    return new CarmodeNavActivityBinding((FragmentContainerView) rootView, navHostFragment);
  }
}
