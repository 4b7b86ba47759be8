/*
 * Holds the single TextView that makes up the whole layout of one choice item; inflate loads that
 * layout and bind only casts its root, with no id lookups.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuDialogItemChoiceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView text;

  private FyuDialogItemChoiceBinding(@NonNull TextView rootView, @NonNull TextView text) {
    this.rootView = rootView;
    this.text = text;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuDialogItemChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuDialogItemChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params; the explicit addView below needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fyu_dialog_item_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuDialogItemChoiceBinding bind(@NonNull View rootView) {
    // A null view fails here with the message rootView instead of failing at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // text and the root are one TextView, so a change through either field affects the same view.
    TextView text = (TextView) rootView;

    return new FyuDialogItemChoiceBinding((TextView) rootView, text);
  }
}
