/*
 * Holds the views of carmode_fragment_quality_failed_preview: a text message, the included
 * toolbar, and the included validator output. inflate builds the layout and passes it to bind.
 * bind looks up the three views in order, wrapping each include in its binding. It throws a
 * NullPointerException naming the first id it cannot find.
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
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeToolbarBinding;
import com.google.android.material.textview.MaterialTextView;

/**
 * The failed-quality screen: message, toolbar and the validator output; the capture previews are merged into the root.
 */
public final class CarmodeFragmentQualityFailedPreviewBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind casts it to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A plain text view here, unlike the screens where carMode_message is an included layout.
   */
  @NonNull
  public final MaterialTextView carModeMessage;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  /**
   * The validator output, held as its binding so its own views are reached through it.
   */
  @NonNull
  public final CarmodeIncludeValidatorOutputBinding carModeValidatorOutputContainer;

  /**
   * Private, so only bind creates instances, after every view is found.
   */
  private CarmodeFragmentQualityFailedPreviewBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialTextView carModeMessage, @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar, @NonNull CarmodeIncludeValidatorOutputBinding carModeValidatorOutputContainer) {
    this.rootView = rootView;
    this.carModeMessage = carModeMessage;
    this.carModeToolbar = carModeToolbar;
    this.carModeValidatorOutputContainer = carModeValidatorOutputContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentQualityFailedPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentQualityFailedPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached with parent for layout params, then added only if asked; a null parent
    // with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.carmode_fragment_quality_failed_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentQualityFailedPreviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Checked first: the message, then the toolbar, then the validator output.
      id = R.id.carMode_message;
      // A view with this id that is not a MaterialTextView throws ClassCastException rather than
      // the missing-view error.
      MaterialTextView carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      id = R.id.carMode_validatorOutput_container;
      View carModeValidatorOutputContainer = rootView.findViewById(id);
      if (carModeValidatorOutputContainer == null) {
        break missingId;
      }
      // The validator output include is bound from the found container view.
      CarmodeIncludeValidatorOutputBinding binding_carModeValidatorOutputContainer = CarmodeIncludeValidatorOutputBinding.bind(carModeValidatorOutputContainer);

      // Reached only when all three views were found.
      return new CarmodeFragmentQualityFailedPreviewBinding((ConstraintLayout) rootView, carModeMessage, binding_carModeToolbar, binding_carModeValidatorOutputContainer);
    }
    // The id of the failed lookup becomes its resource name in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
