/*
 * Wraps the list header layout, a LinearLayout root with a main and a sub text view, in a holder
 * exposing both as final fields. inflate loads the layout and passes its root to bind, which
 * requires both text views to be present and the root to be a LinearLayout.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeviewerListItemHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialTextView headerSubText;

  @NonNull
  public final MaterialTextView headerText;

  private CarmodeviewerListItemHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialTextView headerSubText, @NonNull MaterialTextView headerText) {
    this.rootView = rootView;
    this.headerSubText = headerSubText;
    this.headerText = headerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerListItemHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerListItemHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that bind gets the header's own root; the optional attach
    // afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.carmodeviewer_list_item_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerListItemHeaderBinding bind(@NonNull View rootView) {
    int id;
    // The sub text is looked up before the main text, so when both are missing the error names
    // headerSubText.
    missingId: {
      id = R.id.headerSubText;
      MaterialTextView headerSubText = rootView.findViewById(id);
      if (headerSubText == null) {
        break missingId;
      }

      id = R.id.headerText;
      MaterialTextView headerText = rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

      return new CarmodeviewerListItemHeaderBinding((LinearLayout) rootView, headerSubText,
          headerText);
    }
    // id is the ID of the failed lookup, turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
