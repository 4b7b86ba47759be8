/*
 * Binds the views of the carmodeviewer_pager_item_image layout to typed fields: an indicator
 * image, a play button and a tag view inside a RelativeLayout root. Both inflate overloads end in
 * bind, which checks the three ids in order. bind builds the instance only when all three are
 * found and otherwise throws naming the first missing one.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.taggingviewer.widget.TagView;
import com.beltevik.sdk.ext.taggingviewer.widget.internal.PlayButton;

public final class CarmodeviewerPagerItemImageBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AppCompatImageView fyuseIndicator;

    @NonNull
    public final PlayButton playButton;

    @NonNull
    public final TagView tagView;

    private CarmodeviewerPagerItemImageBinding(@NonNull RelativeLayout rootView,
            @NonNull AppCompatImageView fyuseIndicator, @NonNull PlayButton playButton,
            @NonNull TagView tagView) {
        this.rootView = rootView;
        this.fyuseIndicator = fyuseIndicator;
        this.playButton = playButton;
        this.tagView = tagView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerPagerItemImageBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the root keeps no parent-derived
        // layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerPagerItemImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false so the call returns the layout root, then attaches by
        // hand. A null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.carmodeviewer_pager_item_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CarmodeviewerPagerItemImageBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // If playButton is missing, for example, id still holds R.id.playButton when control
        // leaves the block, and tagView is never looked up.
        missingId: {
            id = R.id.fyuseIndicator;
            // A view with this id of another type makes the cast throw ClassCastException instead
            // of reaching the missing-view error.
            AppCompatImageView fyuseIndicator = (AppCompatImageView) rootView.findViewById(id);
            if (fyuseIndicator == null) {
                break missingId;
            }

            id = R.id.playButton;
            PlayButton playButton = (PlayButton) rootView.findViewById(id);
            if (playButton == null) {
                break missingId;
            }

            id = R.id.tagView;
            TagView tagView = (TagView) rootView.findViewById(id);
            if (tagView == null) {
                break missingId;
            }

            // The root is cast without a lookup, so a root that is not a RelativeLayout fails here
            // even when all three children exist.
            return new CarmodeviewerPagerItemImageBinding((RelativeLayout) rootView, fyuseIndicator, playButton, tagView);
        }
        // Resolves the id left behind by the break into its resource name, so the message shows a
        // readable name instead of the number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
