/*
 * Gives typed access to the views of the carmode_include_validator_output layout. inflate builds
 * the view tree, optionally adds it to a parent, and passes the root to bind. bind looks up each
 * child by id and is the only caller of the private constructor, so every public field of an
 * instance is non-null. A root that is not a ConstraintLayout makes bind throw a
 * ClassCastException. A layout lacking any of the four looked-up ids makes it throw a
 * NullPointerException naming that id, so no partial binding is ever returned.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.button.MaterialButton;

public final class CarmodeIncludeValidatorOutputBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier buttonGroup;

  @NonNull
  public final LinearLayout carModeValidatorOutput;

  @NonNull
  public final MaterialButton carModeValidatorOutputButtonIgnore;

  @NonNull
  public final MaterialButton carModeValidatorOutputButtonRetry;

  /**
   * Same object as the root view: bind assigns the cast root to both this field and rootView
   * instead of finding it by id.
   */
  @NonNull
  public final ConstraintLayout carModeValidatorOutputContainer;

  private CarmodeIncludeValidatorOutputBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier buttonGroup, @NonNull LinearLayout carModeValidatorOutput,
      @NonNull MaterialButton carModeValidatorOutputButtonIgnore,
      @NonNull MaterialButton carModeValidatorOutputButtonRetry,
      @NonNull ConstraintLayout carModeValidatorOutputContainer) {
    this.rootView = rootView;
    this.buttonGroup = buttonGroup;
    this.carModeValidatorOutput = carModeValidatorOutput;
    this.carModeValidatorOutputButtonIgnore = carModeValidatorOutputButtonIgnore;
    this.carModeValidatorOutputButtonRetry = carModeValidatorOutputButtonRetry;
    this.carModeValidatorOutputContainer = carModeValidatorOutputContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeIncludeValidatorOutputBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no ViewGroup to build LayoutParams from, so the root keeps
    // none until something adds it to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeIncludeValidatorOutputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so it can supply LayoutParams for the root, while attachToRoot
    // stays false. Inflate then returns the layout root rather than the parent, and attaching is
    // done on the next lines.
    View root = inflater.inflate(R.layout.carmode_include_validator_output, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeIncludeValidatorOutputBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    // id is overwritten before each lookup, so after a break it still holds the id that failed.
    // Lookups run in a fixed order, so when two views are missing only the first, buttonGroup
    // before the others, is reported.
    missingId: {
      id = R.id.buttonGroup;
      Barrier buttonGroup = rootView.findViewById(id);
      if (buttonGroup == null) {
        break missingId;
      }

      id = R.id.carMode_validatorOutput;
      LinearLayout carModeValidatorOutput = rootView.findViewById(id);
      if (carModeValidatorOutput == null) {
        break missingId;
      }

      id = R.id.carMode_validatorOutputButtonIgnore;
      MaterialButton carModeValidatorOutputButtonIgnore = rootView.findViewById(id);
      if (carModeValidatorOutputButtonIgnore == null) {
        break missingId;
      }

      id = R.id.carMode_validatorOutputButtonRetry;
      MaterialButton carModeValidatorOutputButtonRetry = rootView.findViewById(id);
      if (carModeValidatorOutputButtonRetry == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated root is not a ConstraintLayout. It runs only
      // after all four lookups have succeeded.
      ConstraintLayout carModeValidatorOutputContainer = (ConstraintLayout) rootView;

      return new CarmodeIncludeValidatorOutputBinding((ConstraintLayout) rootView, buttonGroup,
          carModeValidatorOutput, carModeValidatorOutputButtonIgnore,
          carModeValidatorOutputButtonRetry, carModeValidatorOutputContainer);
    }
    // getResourceName returns the full package:type/entry form of the id, which becomes part of
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
