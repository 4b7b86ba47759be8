/*
 * Binds an upload progress layout, a ProgressBar with a text view, whose views are inflated
 * straight into a caller's parent. That parent becomes the binding's root. inflate adds the views
 * and calls bind, which finds the bar and then the text by id and either returns both or throws a
 * NullPointerException naming the first one missing.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeMergeUploadProgressBinding implements ViewBinding {
  /**
   * The parent passed to inflate, or whatever view was passed to bind; not a view created for this
   * binding.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ProgressBar carModeUploadProgress;

  @NonNull
  public final MaterialTextView carModeUploadProgressText;

  private CarmodeMergeUploadProgressBinding(@NonNull View rootView,
      @NonNull ProgressBar carModeUploadProgress,
      @NonNull MaterialTextView carModeUploadProgressText) {
    this.rootView = rootView;
    this.carModeUploadProgress = carModeUploadProgress;
    this.carModeUploadProgressText = carModeUploadProgressText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeMergeUploadProgressBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Annotations are not enforced at run time, so a null parent is rejected before inflation.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument form attaches the inflated views to parent.
    inflater.inflate(R.layout.carmode_merge_upload_progress, parent);
    // Binding parent means the ids are searched across everything parent holds.
    return bind(parent);
  }

  @NonNull
  public static CarmodeMergeUploadProgressBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id and report it.
    int id;
    missingId: {
      // The bar is looked up first; if both views are missing, the message names
      // carMode_uploadProgress.
      id = R.id.carMode_uploadProgress;
      ProgressBar carModeUploadProgress = rootView.findViewById(id);
      if (carModeUploadProgress == null) {
        break missingId;
      }

      id = R.id.carMode_uploadProgressText;
      MaterialTextView carModeUploadProgressText = rootView.findViewById(id);
      if (carModeUploadProgressText == null) {
        break missingId;
      }

      return new CarmodeMergeUploadProgressBinding(rootView, carModeUploadProgress,
          carModeUploadProgressText);
    }
    // Converts the failing id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
