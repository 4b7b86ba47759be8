/*
 * Binds a choice row whose root LinearLayout holds a main text and a sub text. The inflate
 * overloads load the row and pass its root to bind. bind casts the root and requires both text
 * views, throwing a NullPointerException that names the first one missing.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingItemChoiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same LinearLayout as the root, exposed separately as the container.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView subText;

  @NonNull
  public final TextView text;

  private FyuTaggingItemChoiceBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView subText, @NonNull TextView text) {
    this.rootView = rootView;
    this.container = container;
    this.subText = subText;
    this.text = text;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingItemChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingItemChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only. The row is added to it when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_item_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingItemChoiceBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id set.
    int id;
    missingId: {
      // The cast sits inside the block before any id is set. A root of the wrong type therefore
      // throws ClassCastException, not the missing-id error.
      LinearLayout container = (LinearLayout) rootView;

      // subText is checked before text, so a row missing both reports subText.
      id = R.id.subText;
      TextView subText = rootView.findViewById(id);
      if (subText == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      return new FyuTaggingItemChoiceBinding((LinearLayout) rootView, container, subText, text);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
