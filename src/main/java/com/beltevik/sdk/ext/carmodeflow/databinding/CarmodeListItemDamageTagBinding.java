/*
 * Gives typed access to the carmode_list_item_damage_tag layout: a DamageTagView and two
 * Guidelines inside a ConstraintLayout root, also exposed as cmItemContainer. inflate inflates the
 * layout, optionally attaches it, and delegates to bind. bind resolves each child by id and builds
 * the instance via the private constructor, so no field of a returned binding is null. A missing
 * id throws a NullPointerException naming it, and a root of another type throws
 * ClassCastException.
 */
package com.beltevik.sdk.ext.carmodeflow.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeflow.R;
import com.beltevik.sdk.ext.carmodeflow.widget.DamageTagView;

public final class CarmodeListItemDamageTagBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView: bind casts the root into both fields rather than looking one up.
   */
  @NonNull
  public final ConstraintLayout cmItemContainer;

  @NonNull
  public final DamageTagView damageTagView;

  @NonNull
  public final Guideline guidelineEnd;

  @NonNull
  public final Guideline guidelineStart;

  private CarmodeListItemDamageTagBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cmItemContainer, @NonNull DamageTagView damageTagView,
      @NonNull Guideline guidelineEnd, @NonNull Guideline guidelineStart) {
    this.rootView = rootView;
    this.cmItemContainer = cmItemContainer;
    this.damageTagView = damageTagView;
    this.guidelineEnd = guidelineEnd;
    this.guidelineStart = guidelineStart;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeListItemDamageTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeListItemDamageTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false gives the root matching LayoutParams without
    // attaching it. addView below attaches it only on request.
    View root = inflater.inflate(R.layout.carmode_list_item_damage_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeListItemDamageTagBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its id.
    int id;
    missingId: {
      // The cast precedes every lookup, so a root of the wrong type fails with ClassCastException
      // before any id is checked.
      ConstraintLayout cmItemContainer = (ConstraintLayout) rootView;

      // Order damage_tag_view, guideline_end, guideline_start decides which id is reported when
      // several are absent. For example, both guidelines missing reports guideline_end.
      id = R.id.damage_tag_view;
      DamageTagView damageTagView = rootView.findViewById(id);
      if (damageTagView == null) {
        break missingId;
      }

      id = R.id.guideline_end;
      Guideline guidelineEnd = rootView.findViewById(id);
      if (guidelineEnd == null) {
        break missingId;
      }

      id = R.id.guideline_start;
      Guideline guidelineStart = rootView.findViewById(id);
      if (guidelineStart == null) {
        break missingId;
      }

      return new CarmodeListItemDamageTagBinding((ConstraintLayout) rootView, cmItemContainer,
          damageTagView, guidelineEnd, guidelineStart);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName gives the package:type/entry form of the failing id for the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
