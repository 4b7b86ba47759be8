/*
 * Binds the carmodeviewer_360_tutorial layout to typed fields; its LinearLayout root holds an icon
 * and a text view. inflate creates the tree and passes it to bind, which checks both children and
 * builds an instance only when both exist.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.google.android.material.textview.MaterialTextView;

public final class Carmodeviewer360TutorialBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as the root LinearLayout.
   */
  @NonNull
  public final LinearLayout guideContainer;

  @NonNull
  public final AppCompatImageView guideIcon;

  @NonNull
  public final MaterialTextView guideText;

  private Carmodeviewer360TutorialBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout guideContainer, @NonNull AppCompatImageView guideIcon,
      @NonNull MaterialTextView guideText) {
    this.rootView = rootView;
    this.guideContainer = guideContainer;
    this.guideIcon = guideIcon;
    this.guideText = guideText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Carmodeviewer360TutorialBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Carmodeviewer360TutorialBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout params. attachToParent true with a null parent fails at
    // addView below.
    View root = inflater.inflate(R.layout.carmodeviewer_360_tutorial, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Carmodeviewer360TutorialBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Every break out of this block comes after id has been set, so the failure path always names
    // the missing view.
    missingId: {
      // This cast comes before every lookup, so it runs before id is assigned. A root of another
      // type throws ClassCastException here rather than reaching the missing-view path.
      LinearLayout guideContainer = (LinearLayout) rootView;

      id = R.id.guideIcon;
      AppCompatImageView guideIcon = rootView.findViewById(id);
      if (guideIcon == null) {
        break missingId;
      }

      id = R.id.guideText;
      MaterialTextView guideText = rootView.findViewById(id);
      if (guideText == null) {
        break missingId;
      }

      return new Carmodeviewer360TutorialBinding((LinearLayout) rootView, guideContainer, guideIcon,
          guideText);
    }
    // Example: without guideIcon, the text view is never searched for and the message ends
    // "...:id/guideIcon".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
