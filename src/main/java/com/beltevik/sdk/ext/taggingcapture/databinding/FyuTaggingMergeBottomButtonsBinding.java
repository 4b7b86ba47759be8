/*
 * Binds a set of bottom action buttons inflated directly into a caller-supplied parent: two start
 * buttons, an end button with an elevated variant, a recording button and a barrier. inflate adds
 * the content to the parent and binds the parent, so the binding's root is that parent and every
 * lookup searches its subtree. All six views are required. bind stops at the first one missing and
 * throws a NullPointerException carrying its resource name.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.beltevik.sdk.ext.taggingcapture.internal.widget.ProtectedRecordingButton;
import com.google.android.material.button.MaterialButton;

public final class FyuTaggingMergeBottomButtonsBinding implements ViewBinding {
  /**
   * The parent view given to inflate or bind. This layout does not own it, and it may contain
   * other children.
   */
  @NonNull
  private final View rootView;

  /**
   * A ConstraintLayout helper, not a visible control. It must still be present in the parent for
   * binding to succeed.
   */
  @NonNull
  public final Barrier buttonBarrier;

  @NonNull
  public final MaterialButton carModeButtonEnd;

  @NonNull
  public final MaterialButton carModeButtonEndElevated;

  @NonNull
  public final MaterialButton carModeButtonStartFirst;

  @NonNull
  public final MaterialButton carModeButtonStartSecond;

  @NonNull
  public final ProtectedRecordingButton carModeRecord;

  private FyuTaggingMergeBottomButtonsBinding(@NonNull View rootView,
      @NonNull Barrier buttonBarrier, @NonNull MaterialButton carModeButtonEnd,
      @NonNull MaterialButton carModeButtonEndElevated,
      @NonNull MaterialButton carModeButtonStartFirst,
      @NonNull MaterialButton carModeButtonStartSecond,
      @NonNull ProtectedRecordingButton carModeRecord) {
    this.rootView = rootView;
    this.buttonBarrier = buttonBarrier;
    this.carModeButtonEnd = carModeButtonEnd;
    this.carModeButtonEndElevated = carModeButtonEndElevated;
    this.carModeButtonStartFirst = carModeButtonStartFirst;
    this.carModeButtonStartSecond = carModeButtonStartSecond;
    this.carModeRecord = carModeRecord;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingMergeBottomButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message "parent" before any inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The content is attached during inflation, so nothing else adds it. Calling inflate twice on
    // one parent adds a second set of views, and lookups then return whichever matching view is
    // found first.
    inflater.inflate(R.layout.fyu_tagging_merge_bottom_buttons, parent);
    return bind(parent);
  }

  @NonNull
  public static FyuTaggingMergeBottomButtonsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      id = R.id.buttonBarrier;
      Barrier buttonBarrier = rootView.findViewById(id);
      if (buttonBarrier == null) {
        break missingId;
      }

      id = R.id.carMode_buttonEnd;
      MaterialButton carModeButtonEnd = rootView.findViewById(id);
      if (carModeButtonEnd == null) {
        break missingId;
      }

      id = R.id.carMode_buttonEndElevated;
      MaterialButton carModeButtonEndElevated = rootView.findViewById(id);
      if (carModeButtonEndElevated == null) {
        break missingId;
      }

      id = R.id.carMode_buttonStartFirst;
      MaterialButton carModeButtonStartFirst = rootView.findViewById(id);
      if (carModeButtonStartFirst == null) {
        break missingId;
      }

      id = R.id.carMode_buttonStartSecond;
      MaterialButton carModeButtonStartSecond = rootView.findViewById(id);
      if (carModeButtonStartSecond == null) {
        break missingId;
      }

      id = R.id.carMode_record;
      ProtectedRecordingButton carModeRecord = rootView.findViewById(id);
      if (carModeRecord == null) {
        break missingId;
      }

      return new FyuTaggingMergeBottomButtonsBinding(rootView, buttonBarrier, carModeButtonEnd,
          carModeButtonEndElevated, carModeButtonStartFirst, carModeButtonStartSecond,
          carModeRecord);
    }
    // Checks run in the order barrier, end, end elevated, start first, start second, record. The
    // id named is the first one missing in that order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
