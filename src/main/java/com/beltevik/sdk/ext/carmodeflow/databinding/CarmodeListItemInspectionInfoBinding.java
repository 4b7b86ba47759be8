/*
 * Binds an inspection info list item: a ConstraintLayout root with label and value text pairs for
 * feature set, mileage and VIN, plus a button and a Barrier. inflate builds the tree from
 * carmode_list_item_inspection_info and passes the item root to bind. bind resolves the children
 * by id one after another and either returns a binding with every field filled or throws a
 * NullPointerException naming the first id not found.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeListItemInspectionInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView carModeFeatureSetLabel;

  @NonNull
  public final MaterialTextView carModeFeatureSetValue;

  @NonNull
  public final MaterialTextView carModeMileageLabel;

  @NonNull
  public final MaterialTextView carModeMileageValue;

  @NonNull
  public final MaterialTextView carModeVinLabel;

  @NonNull
  public final MaterialTextView carModeVinValue;

  @NonNull
  public final MaterialButton cmButton;

  @NonNull
  public final ConstraintLayout cmItemContainer;

  @NonNull
  public final Barrier labelBarrier;

  /**
   * Only bind constructs this, after each view has been found.
   */
  private CarmodeListItemInspectionInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView carModeFeatureSetLabel,
      @NonNull MaterialTextView carModeFeatureSetValue,
      @NonNull MaterialTextView carModeMileageLabel,
      @NonNull MaterialTextView carModeMileageValue, @NonNull MaterialTextView carModeVinLabel,
      @NonNull MaterialTextView carModeVinValue, @NonNull MaterialButton cmButton,
      @NonNull ConstraintLayout cmItemContainer, @NonNull Barrier labelBarrier) {
    this.rootView = rootView;
    this.carModeFeatureSetLabel = carModeFeatureSetLabel;
    this.carModeFeatureSetValue = carModeFeatureSetValue;
    this.carModeMileageLabel = carModeMileageLabel;
    this.carModeMileageValue = carModeMileageValue;
    this.carModeVinLabel = carModeVinLabel;
    this.carModeVinValue = carModeVinValue;
    this.cmButton = cmButton;
    this.cmItemContainer = cmItemContainer;
    this.labelBarrier = labelBarrier;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListItemInspectionInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root's layout_ attributes do not become layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemInspectionInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the item root; with true, inflate would
    // return parent and bind would search parent instead.
    View root = inflater.inflate(R.layout.carmode_list_item_inspection_info, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null or this throws.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of lookups decides the error: if carMode_mileageLabel and cm_button are both
   * missing, the message names carMode_mileageLabel.
   */
  @NonNull
  public static CarmodeListItemInspectionInfoBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.carMode_featureSetLabel;
      MaterialTextView carModeFeatureSetLabel = rootView.findViewById(id);
      if (carModeFeatureSetLabel == null) {
        break missingId;
      }

      id = R.id.carMode_featureSetValue;
      MaterialTextView carModeFeatureSetValue = rootView.findViewById(id);
      if (carModeFeatureSetValue == null) {
        break missingId;
      }

      id = R.id.carMode_mileageLabel;
      MaterialTextView carModeMileageLabel = rootView.findViewById(id);
      if (carModeMileageLabel == null) {
        break missingId;
      }

      id = R.id.carMode_mileageValue;
      MaterialTextView carModeMileageValue = rootView.findViewById(id);
      if (carModeMileageValue == null) {
        break missingId;
      }

      id = R.id.carMode_vinLabel;
      MaterialTextView carModeVinLabel = rootView.findViewById(id);
      if (carModeVinLabel == null) {
        break missingId;
      }

      id = R.id.carMode_vinValue;
      MaterialTextView carModeVinValue = rootView.findViewById(id);
      if (carModeVinValue == null) {
        break missingId;
      }

      id = R.id.cm_button;
      MaterialButton cmButton = rootView.findViewById(id);
      if (cmButton == null) {
        break missingId;
      }

      // Cast of the root, done after the button lookup; a root that is not a ConstraintLayout
      // throws ClassCastException here.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      id = R.id.labelBarrier;
      Barrier labelBarrier = rootView.findViewById(id);
      if (labelBarrier == null) {
        break missingId;
      }

      return new CarmodeListItemInspectionInfoBinding((ConstraintLayout) rootView,
          carModeFeatureSetLabel, carModeFeatureSetValue, carModeMileageLabel, carModeMileageValue,
          carModeVinLabel, carModeVinValue, cmButton, cmItemContainer, labelBarrier);
    }
    // Converts the int id of the missing view to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
