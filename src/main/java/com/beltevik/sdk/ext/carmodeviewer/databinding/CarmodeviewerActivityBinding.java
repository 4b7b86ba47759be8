/*
 * Binds the carmodeviewer_activity layout to typed fields. Its FrameLayout root holds a close
 * icon, two navigation buttons, a pager-controls row, a progress bar, a ViewPager2 and a
 * DotIndicator. inflate creates the tree and passes it to bind, which looks up all seven children
 * by ID in declaration order and builds an instance only if each is found.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.carmodeviewer.internal.widget.DotIndicator;

public final class CarmodeviewerActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final AppCompatImageButton navigateBack;

  @NonNull
  public final AppCompatImageButton navigateForward;

  @NonNull
  public final LinearLayout pagerControls;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final DotIndicator viewPagerIndicator;

  /**
   * Private, so bind is the only way in and every argument has passed a null check.
   */
  private CarmodeviewerActivityBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView close, @NonNull AppCompatImageButton navigateBack,
      @NonNull AppCompatImageButton navigateForward, @NonNull LinearLayout pagerControls,
      @NonNull ProgressBar progress, @NonNull ViewPager2 viewPager,
      @NonNull DotIndicator viewPagerIndicator) {
    this.rootView = rootView;
    this.close = close;
    this.navigateBack = navigateBack;
    this.navigateForward = navigateForward;
    this.pagerControls = pagerControls;
    this.progress = progress;
    this.viewPager = viewPager;
    this.viewPagerIndicator = viewPagerIndicator;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated detached. A given parent only provides layout params for the root until
    // the addView below.
    View root = inflater.inflate(R.layout.carmodeviewer_activity, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerActivityBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Lookups search the root and its descendants. If an ID is duplicated, whichever matching view
    // findViewById returns first is bound.
    missingId: {
      id = R.id.close;
      AppCompatImageView close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.navigateBack;
      AppCompatImageButton navigateBack = rootView.findViewById(id);
      if (navigateBack == null) {
        break missingId;
      }

      id = R.id.navigateForward;
      AppCompatImageButton navigateForward = rootView.findViewById(id);
      if (navigateForward == null) {
        break missingId;
      }

      // pagerControls is looked up like any other child. bind does not check which views sit
      // inside it.
      id = R.id.pagerControls;
      LinearLayout pagerControls = rootView.findViewById(id);
      if (pagerControls == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.viewPagerIndicator;
      DotIndicator viewPagerIndicator = rootView.findViewById(id);
      if (viewPagerIndicator == null) {
        break missingId;
      }

      // The FrameLayout cast runs only after all seven lookups succeed, so a wrong root type
      // surfaces as ClassCastException only when no view is missing.
      return new CarmodeviewerActivityBinding((FrameLayout) rootView, close, navigateBack,
          navigateForward, pagerControls, progress, viewPager, viewPagerIndicator);
    }
    // Example: if only viewPagerIndicator is absent, the first six lookups pass and the message
    // ends "...:id/viewPagerIndicator".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
