/*
 * Holds the views of carmode_fragment_processing. All three required views are included layouts:
 * the main capture preview, a message and a progress view. Each is kept as its own binding.
 * inflate builds the layout and passes it to bind, which looks up each include in order and binds
 * it. A NullPointerException names the first id that is absent.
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
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeMessageBinding;
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingIncludeProgressBinding;

/**
 * The views of the processing screen: the main capture's preview, its message and progress.
 */
public final class CarmodeFragmentProcessingBinding implements ViewBinding {
  /**
   * The layout's root, returned by getRoot; bind casts it to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The main capture preview, kept as its binding so its children are reached through it.
   */
  @NonNull
  public final CarmodeIncludeMainFyusePreviewBinding carModeFyuseMainPreview;

  /**
   * The message include, reached through its own binding.
   */
  @NonNull
  public final FyuTaggingIncludeMessageBinding carModeMessage;

  /**
   * The progress include, reached through its own binding.
   */
  @NonNull
  public final FyuTaggingIncludeProgressBinding carModeProgress;

  /**
   * Private; instances come only from bind, once all three includes are bound.
   */
  private CarmodeFragmentProcessingBinding(@NonNull ConstraintLayout rootView, @NonNull CarmodeIncludeMainFyusePreviewBinding carModeFyuseMainPreview, @NonNull FyuTaggingIncludeMessageBinding carModeMessage, @NonNull FyuTaggingIncludeProgressBinding carModeProgress) {
    this.rootView = rootView;
    this.carModeFyuseMainPreview = carModeFyuseMainPreview;
    this.carModeMessage = carModeMessage;
    this.carModeProgress = carModeProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeFragmentProcessingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeFragmentProcessingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params but unattached, then added only if asked; a null
    // parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.carmode_fragment_processing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeFragmentProcessingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in the order preview, message, progress; the first absent one decides the
      // message.
      id = R.id.carMode_fyuseMainPreview;
      View carModeFyuseMainPreview = rootView.findViewById(id);
      if (carModeFyuseMainPreview == null) {
        break missingId;
      }
      // Each include is bound right after it is found, so a view missing inside it fails in that
      // include's own bind.
      CarmodeIncludeMainFyusePreviewBinding binding_carModeFyuseMainPreview = CarmodeIncludeMainFyusePreviewBinding.bind(carModeFyuseMainPreview);

      id = R.id.carMode_message;
      View carModeMessage = rootView.findViewById(id);
      if (carModeMessage == null) {
        break missingId;
      }
      FyuTaggingIncludeMessageBinding binding_carModeMessage = FyuTaggingIncludeMessageBinding.bind(carModeMessage);

      id = R.id.carMode_progress;
      View carModeProgress = rootView.findViewById(id);
      if (carModeProgress == null) {
        break missingId;
      }
      // The last include is bound before the holder is built.
      FyuTaggingIncludeProgressBinding binding_carModeProgress = FyuTaggingIncludeProgressBinding.bind(carModeProgress);

      // Reached only when all three includes were found and bound.
      return new CarmodeFragmentProcessingBinding((ConstraintLayout) rootView, binding_carModeFyuseMainPreview, binding_carModeMessage, binding_carModeProgress);
    }
    // The id of the failed lookup becomes its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
