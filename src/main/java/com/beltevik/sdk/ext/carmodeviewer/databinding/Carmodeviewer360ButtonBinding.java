/*
 * Binds the carmodeviewer_360_button layout to typed fields; its LinearLayout root holds an
 * indicator image and a text view. inflate creates the tree and passes it to bind, which finds the
 * two children by ID and throws on the first one missing.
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

public final class Carmodeviewer360ButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView fyuseIndicator;

  /**
   * Same object as the root LinearLayout, held under a second name.
   */
  @NonNull
  public final LinearLayout fyuseIndicatorContainer;

  @NonNull
  public final MaterialTextView fyuseIndicatorText;

  private Carmodeviewer360ButtonBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView fyuseIndicator, @NonNull LinearLayout fyuseIndicatorContainer,
      @NonNull MaterialTextView fyuseIndicatorText) {
    this.rootView = rootView;
    this.fyuseIndicator = fyuseIndicator;
    this.fyuseIndicatorContainer = fyuseIndicatorContainer;
    this.fyuseIndicatorText = fyuseIndicatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Carmodeviewer360ButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Carmodeviewer360ButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached. A non-null parent only supplies layout params, and
    // attachToParent true with a null parent fails at addView below.
    View root = inflater.inflate(R.layout.carmodeviewer_360_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Carmodeviewer360ButtonBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each failed lookup breaks out with id set to the missing view's ID. The failure path
    // converts that ID to its resource name for the exception.
    missingId: {
      id = R.id.fyuseIndicator;
      AppCompatImageView fyuseIndicator = rootView.findViewById(id);
      if (fyuseIndicator == null) {
        break missingId;
      }

      // This is a cast rather than a lookup, so it needs no null check; a root that is not a
      // LinearLayout throws ClassCastException.
      LinearLayout fyuseIndicatorContainer = (LinearLayout) rootView;

      id = R.id.fyuseIndicatorText;
      MaterialTextView fyuseIndicatorText = rootView.findViewById(id);
      if (fyuseIndicatorText == null) {
        break missingId;
      }

      return new Carmodeviewer360ButtonBinding((LinearLayout) rootView, fyuseIndicator,
          fyuseIndicatorContainer, fyuseIndicatorText);
    }
    // Example: a layout lacking fyuseIndicatorText yields a message ending
    // "...:id/fyuseIndicatorText".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
