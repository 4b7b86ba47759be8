/*
 * Binds the video recording indicator, an icon and a text view, inflated directly into a
 * caller-supplied parent. inflate attaches the content to the parent and then binds the parent, so
 * getRoot returns that parent. bind throws a NullPointerException naming the first of the two ids
 * it cannot find.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.textview.MaterialTextView;

public final class FyuTaggingIncludeVideoRecordingInterfaceBinding implements ViewBinding {
  /**
   * Holds the parent passed to inflate, or any view given to bind, not a root belonging to this
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final AppCompatImageView carModeVideoRecordIcon;

  @NonNull
  public final MaterialTextView carModeVideoRecordText;

  private FyuTaggingIncludeVideoRecordingInterfaceBinding(@NonNull View rootView,
      @NonNull AppCompatImageView carModeVideoRecordIcon,
      @NonNull MaterialTextView carModeVideoRecordText) {
    this.rootView = rootView;
    this.carModeVideoRecordIcon = carModeVideoRecordIcon;
    this.carModeVideoRecordText = carModeVideoRecordText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingIncludeVideoRecordingInterfaceBinding inflate(
      @NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // A null parent is rejected before inflating. The parent is both where the views go and the
    // view searched afterwards.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.fyu_tagging_include_video_recording_interface, parent);
    return bind(parent);
  }

  @NonNull
  public static FyuTaggingIncludeVideoRecordingInterfaceBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      // The icon is checked first, so when both views are absent the error names
      // carMode_videoRecordIcon.
      id = R.id.carMode_videoRecordIcon;
      AppCompatImageView carModeVideoRecordIcon = rootView.findViewById(id);
      if (carModeVideoRecordIcon == null) {
        break missingId;
      }

      id = R.id.carMode_videoRecordText;
      MaterialTextView carModeVideoRecordText = rootView.findViewById(id);
      if (carModeVideoRecordText == null) {
        break missingId;
      }

      return new FyuTaggingIncludeVideoRecordingInterfaceBinding(rootView, carModeVideoRecordIcon, carModeVideoRecordText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
