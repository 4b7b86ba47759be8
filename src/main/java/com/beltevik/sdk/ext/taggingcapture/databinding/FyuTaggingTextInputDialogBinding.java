/*
 * Binds the views of the fyu_tagging_text_input_dialog layout, whose root is a MotionLayout, to
 * typed fields. inflate builds the layout and passes its root to bind. bind first casts the root
 * to serve as the container, then looks up the edit text, the negative and positive buttons, the
 * progress bar, the text input layout and the title by id, in that order. The first lookup that
 * returns null stops the search, and bind throws a NullPointerException naming that id. Otherwise
 * the private constructor sets every field once.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

public final class FyuTaggingTextInputDialogBinding implements ViewBinding {
  @NonNull
  private final MotionLayout rootView;

  /**
   * Holds the same object as rootView, exposed publicly as the dialog container.
   */
  @NonNull
  public final MotionLayout fyuTaggingContainer;

  @NonNull
  public final TextInputEditText fyuTaggingEditText;

  @NonNull
  public final MaterialButton fyuTaggingNegative;

  @NonNull
  public final MaterialButton fyuTaggingPositive;

  @NonNull
  public final ProgressBar fyuTaggingProgress;

  @NonNull
  public final TextInputLayout fyuTaggingTextInputLayout;

  @NonNull
  public final MaterialTextView fyuTaggingTitle;

  private FyuTaggingTextInputDialogBinding(@NonNull MotionLayout rootView,
      @NonNull MotionLayout fyuTaggingContainer,
      @NonNull TextInputEditText fyuTaggingEditText,
      @NonNull MaterialButton fyuTaggingNegative,
      @NonNull MaterialButton fyuTaggingPositive,
      @NonNull ProgressBar fyuTaggingProgress,
      @NonNull TextInputLayout fyuTaggingTextInputLayout,
      @NonNull MaterialTextView fyuTaggingTitle) {
    this.rootView = rootView;
    this.fyuTaggingContainer = fyuTaggingContainer;
    this.fyuTaggingEditText = fyuTaggingEditText;
    this.fyuTaggingNegative = fyuTaggingNegative;
    this.fyuTaggingPositive = fyuTaggingPositive;
    this.fyuTaggingProgress = fyuTaggingProgress;
    this.fyuTaggingTextInputLayout = fyuTaggingTextInputLayout;
    this.fyuTaggingTitle = fyuTaggingTitle;
  }

  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingTextInputDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the dialog root is neither attached nor given a parent's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingTextInputDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the inflated root instead of parent, so bind always
    // receives the MotionLayout.
    View root = inflater.inflate(R.layout.fyu_tagging_text_input_dialog, parent, false);
    // addView is called directly on parent here, so attachToParent true requires a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingTextInputDialogBinding bind(@NonNull View rootView) {
    // Tracks the id currently being looked up, so the exception after the block names the view
    // that was missing.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a MotionLayout throws
      // ClassCastException before any id is checked.
      MotionLayout fyuTaggingContainer = (MotionLayout) rootView;

      id = R.id.fyu_tagging_editText;
      TextInputEditText fyuTaggingEditText = rootView.findViewById(id);
      if (fyuTaggingEditText == null) {
        break missingId;
      }

      id = R.id.fyu_tagging_negative;
      MaterialButton fyuTaggingNegative = rootView.findViewById(id);
      if (fyuTaggingNegative == null) {
        break missingId;
      }

      id = R.id.fyu_tagging_positive;
      MaterialButton fyuTaggingPositive = rootView.findViewById(id);
      if (fyuTaggingPositive == null) {
        break missingId;
      }

      // Fourth lookup: if only this view is absent, the exception names R.id.fyu_tagging_progress,
      // and the text input layout and title are never looked up.
      id = R.id.fyu_tagging_progress;
      ProgressBar fyuTaggingProgress = rootView.findViewById(id);
      if (fyuTaggingProgress == null) {
        break missingId;
      }

      id = R.id.fyu_tagging_textInputLayout;
      TextInputLayout fyuTaggingTextInputLayout = rootView.findViewById(id);
      if (fyuTaggingTextInputLayout == null) {
        break missingId;
      }

      id = R.id.fyu_tagging_title;
      MaterialTextView fyuTaggingTitle = rootView.findViewById(id);
      if (fyuTaggingTitle == null) {
        break missingId;
      }

      return new FyuTaggingTextInputDialogBinding((MotionLayout) rootView, fyuTaggingContainer,
          fyuTaggingEditText, fyuTaggingNegative, fyuTaggingPositive, fyuTaggingProgress,
          fyuTaggingTextInputLayout, fyuTaggingTitle);
    }
    // Only the break path reaches here; getResourceName turns the numeric id into its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
