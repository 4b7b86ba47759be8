/*
 * Wraps the selection dialog layout, whose root is itself the RecyclerView of choices, in a typed
 * holder. inflate loads the layout and passes its root to bind, which makes no id lookups and only
 * casts.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuDialogFragmentSelectionBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView choices;

  private FyuDialogFragmentSelectionBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView choices) {
    this.rootView = rootView;
    this.choices = choices;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuDialogFragmentSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuDialogFragmentSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params here; attaching is done separately and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fyu_dialog_fragment_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuDialogFragmentSelectionBinding bind(@NonNull View rootView) {
    // A null view fails here with a named message instead of at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // choices and the root are the same RecyclerView; the cast throws ClassCastException for any
    // other root type.
    RecyclerView choices = (RecyclerView) rootView;

    return new FyuDialogFragmentSelectionBinding((RecyclerView) rootView, choices);
  }
}
