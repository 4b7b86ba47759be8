/*
 * Wraps the list item layout whose FrameLayout root contains a TaggableRemoteFyuseView. bind finds
 * that view by ID and throws a NullPointerException with its resource name if it is absent. The
 * root is exposed twice, as getRoot() and as itemContainer.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.taggingviewer.widget.TaggableRemoteFyuseView;

public final class CarmodeviewerListItemFyuseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TaggableRemoteFyuseView fyuseView;

  @NonNull
  public final FrameLayout itemContainer;

  private CarmodeviewerListItemFyuseBinding(@NonNull FrameLayout rootView,
      @NonNull TaggableRemoteFyuseView fyuseView, @NonNull FrameLayout itemContainer) {
    this.rootView = rootView;
    this.fyuseView = fyuseView;
    this.itemContainer = itemContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CarmodeviewerListItemFyuseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CarmodeviewerListItemFyuseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent requires a non-null parent, since the view is added to it after
    // inflation rather than by the inflater.
    View root = inflater.inflate(R.layout.carmodeviewer_list_item_fyuse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CarmodeviewerListItemFyuseBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fyuseView;
      TaggableRemoteFyuseView fyuseView = rootView.findViewById(id);
      if (fyuseView == null) {
        break missingId;
      }

      // itemContainer is the root cast to FrameLayout, not a child lookup, so it needs no null
      // check. The root must be a FrameLayout or the cast fails.
      FrameLayout itemContainer = (FrameLayout) rootView;

      return new CarmodeviewerListItemFyuseBinding((FrameLayout) rootView, fyuseView,
          itemContainer);
    }
    // Only the fyuseView lookup can break here, so id is always R.id.fyuseView at this point.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
