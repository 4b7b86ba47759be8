/*
 * Gives typed access to the carmode_list_edit_info layout: an edit field, an error text and a
 * label under a ConstraintLayout root. inflate inflates the layout, optionally attaches it, and
 * passes the root to bind. bind resolves the three children by id and builds the instance through
 * the private constructor. The root is exposed twice, as getRoot and as cmItemContainer.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.google.android.material.textview.MaterialTextView;

public final class CarmodeListEditInfoBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind stores the cast root view here, so it is the same object getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout cmItemContainer;

  @NonNull
  public final AppCompatEditText editText;

  @NonNull
  public final MaterialTextView error;

  @NonNull
  public final MaterialTextView label;

  private CarmodeListEditInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cmItemContainer, @NonNull AppCompatEditText editText,
      @NonNull MaterialTextView error, @NonNull MaterialTextView label) {
    this.rootView = rootView;
    this.cmItemContainer = cmItemContainer;
    this.editText = editText;
    this.error = error;
    this.label = label;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListEditInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListEditInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides LayoutParams without attachment. Attaching with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.carmode_list_edit_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeListEditInfoBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    missingId: {
      // The cast runs before any lookup. A non-ConstraintLayout root therefore throws
      // ClassCastException even when ids are also missing.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      // id is first assigned here, and every break comes after an assignment, so the message below
      // always names a real lookup.
      id = R.id.editText;
      AppCompatEditText editText = rootView.findViewById(id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.error;
      MaterialTextView error = rootView.findViewById(id);
      if (error == null) {
        break missingId;
      }

      id = R.id.label;
      MaterialTextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      return new CarmodeListEditInfoBinding((ConstraintLayout) rootView, cmItemContainer, editText,
          error, label);
    }
    // The message names the first missing id in order: editText, then error, then label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
