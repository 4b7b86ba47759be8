/*
 * Binds the tag-type selection layout: a ConstraintLayout root holding an included toolbar and an
 * included choice list. Both includes are wrapped in their own binding classes. The inflate
 * methods inflate the resource and pass it to bind. bind checks the toolbar and then the list, and
 * throws a NullPointerException naming whichever ID it fails to find first.
 */
package com.beltevik.sdk.ext.taggingcapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingcapture.R;

public final class FyuTaggingFragmentTagTypeSelectionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout carModeRoot;

  @NonNull
  public final FyuTaggingIncludeToolbarBinding carModeToolbar;

  /**
   * The choice include's root is itself a RecyclerView, so list.list and list.getRoot() return the
   * same view.
   */
  @NonNull
  public final FyuTaggingIncludeChoiceInterfaceBinding list;

  private FyuTaggingFragmentTagTypeSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout carModeRoot,
      @NonNull FyuTaggingIncludeToolbarBinding carModeToolbar,
      @NonNull FyuTaggingIncludeChoiceInterfaceBinding list) {
    this.rootView = rootView;
    this.carModeRoot = carModeRoot;
    this.carModeToolbar = carModeToolbar;
    this.list = list;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FyuTaggingFragmentTagTypeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FyuTaggingFragmentTagTypeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent provides layout params without attaching. addView below needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fyu_tagging_fragment_tag_type_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FyuTaggingFragmentTagTypeSelectionBinding bind(@NonNull View rootView) {
    // When a required view is missing, id holds the ID that was not found.
    int id;
    // id is overwritten before each lookup, so a break from this block always leaves it holding
    // the ID that was just searched for.
    missingId: {
      ConstraintLayout carModeRoot = (ConstraintLayout) rootView;

      id = R.id.carMode_toolbar;
      View carModeToolbar = rootView.findViewById(id);
      if (carModeToolbar == null) {
        break missingId;
      }
      FyuTaggingIncludeToolbarBinding binding_carModeToolbar = FyuTaggingIncludeToolbarBinding.bind(carModeToolbar);

      // The view found under this ID must itself be a RecyclerView, because the nested bind casts
      // it to one.
      id = R.id.list;
      View list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }
      FyuTaggingIncludeChoiceInterfaceBinding binding_list = FyuTaggingIncludeChoiceInterfaceBinding.bind(list);

      return new FyuTaggingFragmentTagTypeSelectionBinding((ConstraintLayout) rootView, carModeRoot,
          binding_carModeToolbar, binding_list);
    }
    // The numeric ID is resolved to a readable resource name so the failure points at a specific
    // view in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
