/*
 * Binds an info list item: a ConstraintLayout root with three label and value text pairs, a button
 * and a Barrier, each exposed as a final field. inflate builds the tree from
 * carmode_list_item_info and hands the item root to bind. bind finds each child by id in a fixed
 * order and either returns a full binding or throws a NullPointerException naming the first id
 * that was missing.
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

public final class CarmodeListItemInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView carModeNameLabel;

  @NonNull
  public final MaterialTextView carModeNameValue;

  @NonNull
  public final MaterialTextView carModeSessionIdLabel;

  @NonNull
  public final MaterialTextView carModeSessionIdValue;

  @NonNull
  public final MaterialTextView carModeVinLabel;

  @NonNull
  public final MaterialTextView carModeVinValue;

  @NonNull
  public final MaterialButton cmButton;

  @NonNull
  public final ConstraintLayout cmItemContainer;

  /**
   * A ConstraintLayout helper view; bind requires it to be present like any other child.
   */
  @NonNull
  public final Barrier labelBarrier;

  /**
   * Private; bind is the only caller, and it passes only views it has already found.
   */
  private CarmodeListItemInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView carModeNameLabel, @NonNull MaterialTextView carModeNameValue,
      @NonNull MaterialTextView carModeSessionIdLabel,
      @NonNull MaterialTextView carModeSessionIdValue, @NonNull MaterialTextView carModeVinLabel,
      @NonNull MaterialTextView carModeVinValue, @NonNull MaterialButton cmButton,
      @NonNull ConstraintLayout cmItemContainer, @NonNull Barrier labelBarrier) {
    this.rootView = rootView;
    this.carModeNameLabel = carModeNameLabel;
    this.carModeNameValue = carModeNameValue;
    this.carModeSessionIdLabel = carModeSessionIdLabel;
    this.carModeSessionIdValue = carModeSessionIdValue;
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
  public static CarmodeListItemInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach, so the root's layout_ attributes are not
    // applied as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the call returns the item root rather than parent, so bind searches
    // the item and not the whole parent; attaching is done on the next lines.
    View root = inflater.inflate(R.layout.carmode_list_item_info, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose subtree holds the expected ids. The lookups run in field order, so
   * with both carMode_nameValue and carMode_vinLabel missing, the message names carMode_nameValue.
   */
  @NonNull
  public static CarmodeListItemInfoBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id and report it.
    int id;
    missingId: {
      id = R.id.carMode_nameLabel;
      MaterialTextView carModeNameLabel = rootView.findViewById(id);
      if (carModeNameLabel == null) {
        break missingId;
      }

      id = R.id.carMode_nameValue;
      MaterialTextView carModeNameValue = rootView.findViewById(id);
      if (carModeNameValue == null) {
        break missingId;
      }

      id = R.id.carMode_sessionIdLabel;
      MaterialTextView carModeSessionIdLabel = rootView.findViewById(id);
      if (carModeSessionIdLabel == null) {
        break missingId;
      }

      id = R.id.carMode_sessionIdValue;
      MaterialTextView carModeSessionIdValue = rootView.findViewById(id);
      if (carModeSessionIdValue == null) {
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

      // Needs no lookup because the container is the root, cast here; a root of another type
      // throws ClassCastException instead of the missing-view exception.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      id = R.id.labelBarrier;
      Barrier labelBarrier = rootView.findViewById(id);
      if (labelBarrier == null) {
        break missingId;
      }

      return new CarmodeListItemInfoBinding((ConstraintLayout) rootView, carModeNameLabel,
          carModeNameValue, carModeSessionIdLabel, carModeSessionIdValue, carModeVinLabel,
          carModeVinValue, cmButton, cmItemContainer, labelBarrier);
    }
    // getResourceName gives the full package:type/entry name for the id held when the block was
    // left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
