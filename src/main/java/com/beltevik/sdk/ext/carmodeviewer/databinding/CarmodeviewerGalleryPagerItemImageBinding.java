/*
 * Binds a pager item layout on a RelativeLayout root that holds three included sub-layouts plus a
 * PlayButton and a TagView. bind finds each container by id and hands it to the nested binding's
 * bind, then looks up the two direct views. A null lookup here throws a NullPointerException
 * naming that id, and exceptions from the nested binds pass through. The private constructor runs
 * only after all five steps succeed.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.taggingviewer.widget.TagView;
import com.beltevik.sdk.ext.taggingviewer.widget.internal.PlayButton;

/**
 * A view binding for `carmodeviewer_gallery_pager_item_image.xml`.
 */
public final class CarmodeviewerGalleryPagerItemImageBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Uses the same binding type as the full-screen layout, so damageIndicator and
     * damageIndicatorText are reached as fields of this nested object, whose root is the container
     * itself.
     */
    @NonNull
    public final CarmodeviewerDamageInfoBinding damageIndicatorContainer;

    @NonNull
    public final CarmodeviewerFeatureInfoBinding featureIndicatorContainer;

    /**
     * Nested binding for the view with id fyuseIndicatorContainer; what that view must contain is
     * decided by Carmodeviewer360ButtonBinding.bind.
     */
    @NonNull
    public final Carmodeviewer360ButtonBinding fyuseIndicatorContainer;

    @NonNull
    public final PlayButton playButton;

    @NonNull
    public final TagView tagView;

    private CarmodeviewerGalleryPagerItemImageBinding(@NonNull RelativeLayout rootView,
            @NonNull CarmodeviewerDamageInfoBinding damageIndicatorContainer,
            @NonNull CarmodeviewerFeatureInfoBinding featureIndicatorContainer,
            @NonNull Carmodeviewer360ButtonBinding fyuseIndicatorContainer,
            @NonNull PlayButton playButton, @NonNull TagView tagView) {
        this.rootView = rootView;
        this.damageIndicatorContainer = damageIndicatorContainer;
        this.featureIndicatorContainer = featureIndicatorContainer;
        this.fyuseIndicatorContainer = fyuseIndicatorContainer;
        this.playButton = playButton;
        this.tagView = tagView;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerGalleryPagerItemImageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerGalleryPagerItemImageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.carmodeviewer_gallery_pager_item_image, parent, false);
        // Attaching after inflation keeps root as the inflated RelativeLayout rather than the
        // parent, which the cast in bind requires; a true flag needs a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The order is damageIndicatorContainer, featureIndicatorContainer, fyuseIndicatorContainer,
     * playButton, tagView. For example, if the item lacks tagView, all three nested binds and the
     * PlayButton lookup run first, and the message then names R.id.tagView.
     */
    @NonNull
    public static CarmodeviewerGalleryPagerItemImageBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.damageIndicatorContainer;
            View damageIndicatorContainerView = rootView.findViewById(id);
            if (damageIndicatorContainerView == null) {
                break missingId;
            }
            CarmodeviewerDamageInfoBinding damageIndicatorContainer = CarmodeviewerDamageInfoBinding.bind(
                    damageIndicatorContainerView);

            id = R.id.featureIndicatorContainer;
            View featureIndicatorContainerView = rootView.findViewById(id);
            if (featureIndicatorContainerView == null) {
                break missingId;
            }
            CarmodeviewerFeatureInfoBinding featureIndicatorContainer = CarmodeviewerFeatureInfoBinding.bind(
                    featureIndicatorContainerView);

            id = R.id.fyuseIndicatorContainer;
            View fyuseIndicatorContainerView = rootView.findViewById(id);
            if (fyuseIndicatorContainerView == null) {
                break missingId;
            }
            Carmodeviewer360ButtonBinding fyuseIndicatorContainer = Carmodeviewer360ButtonBinding.bind(
                    fyuseIndicatorContainerView);

            id = R.id.playButton;
            PlayButton playButton = rootView.findViewById(id);
            if (playButton == null) {
                break missingId;
            }

            id = R.id.tagView;
            TagView tagView = rootView.findViewById(id);
            if (tagView == null) {
                break missingId;
            }

            // Reached only when all five steps succeeded; a root that is not a RelativeLayout
            // fails this cast with ClassCastException, a separate failure from an absent child.
            return new CarmodeviewerGalleryPagerItemImageBinding((RelativeLayout) rootView,
                    damageIndicatorContainer, featureIndicatorContainer, fyuseIndicatorContainer,
                    playButton, tagView);
        }
        // getResourceName gives a package:type/entry string for the last id tried, and it throws
        // Resources.NotFoundException if that id has no name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
