/*
 * Binds the taggedviewer_activity layout's close icon, TaggableRemoteFyuseView and TagView to
 * typed fields, with the root cast to ConstraintLayout. inflate creates the layout and defers to
 * bind. bind looks the three views up by id in that order and throws NullPointerException naming
 * the first one that is missing.
 */
package com.beltevik.sdk.ext.taggingviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.taggingviewer.R;
import com.beltevik.sdk.ext.taggingviewer.widget.TagView;
import com.beltevik.sdk.ext.taggingviewer.widget.TaggableRemoteFyuseView;

public final class TaggedviewerActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView close;

  @NonNull
  public final TaggableRemoteFyuseView fyuseView;

  @NonNull
  public final TagView tagView;

  private TaggedviewerActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView close, @NonNull TaggableRemoteFyuseView fyuseView,
      @NonNull TagView tagView) {
    this.rootView = rootView;
    this.close = close;
    this.fyuseView = fyuseView;
    this.tagView = tagView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TaggedviewerActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TaggedviewerActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated root, not parent, is returned and passed to bind; a
    // true attachToParent then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.taggedviewer_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TaggedviewerActivityBinding bind(@NonNull View rootView) {
    // Records the id of each lookup in turn, so a break leaves the id of the first missing view
    // here.
    int id;
    missingId: {
      id = R.id.close;
      AppCompatImageView close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.fyuseView;
      TaggableRemoteFyuseView fyuseView = rootView.findViewById(id);
      if (fyuseView == null) {
        break missingId;
      }

      id = R.id.tagView;
      TagView tagView = rootView.findViewById(id);
      if (tagView == null) {
        break missingId;
      }

      // The root is cast only after all three lookups succeed, so a missing view is reported
      // before any ClassCastException for a root that is not a ConstraintLayout.
      return new TaggedviewerActivityBinding((ConstraintLayout) rootView, close, fyuseView, tagView);
    }
    // If close and fyuseView are found but tagView is not, id equals R.id.tagView here and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
