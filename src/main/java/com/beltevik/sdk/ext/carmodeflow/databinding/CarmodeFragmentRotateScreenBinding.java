/*
 * Wraps the rotate-screen prompt layout and its one text view. Both inflate overloads build the
 * view tree and pass its root to bind, which looks up the text view by id and stores it with the
 * root. A missing view fails at once rather than later.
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
import com.google.android.material.textview.MaterialTextView;

/**
 * The rotate-screen prompt: one text.
 */
public final class CarmodeFragmentRotateScreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView carModeRotateOverlayText;

  private CarmodeFragmentRotateScreenBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialTextView carModeRotateOverlayText) {
    this.rootView = rootView;
    this.carModeRotateOverlayText = carModeRotateOverlayText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentRotateScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentRotateScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false and adds the view afterwards, so the root is passed to
    // bind either way; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.carmode_fragment_rotate_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentRotateScreenBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labelled block to the throw below, with id still holding
    // the missing view's id.
    missingId: {
      id = R.id.carMode_rotateOverlayText;
      MaterialTextView carModeRotateOverlayText = rootView.findViewById(id);
      if (carModeRotateOverlayText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws.
      return new CarmodeFragmentRotateScreenBinding((ConstraintLayout) rootView, carModeRotateOverlayText);
    }
    // The id is turned into its resource name so the exception message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
