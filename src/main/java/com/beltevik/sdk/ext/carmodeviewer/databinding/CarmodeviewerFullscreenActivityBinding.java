/*
 * Binds a full-screen layout on a ConstraintLayout root, exposing its direct views as fields and
 * three included sub-layouts as nested bindings. bind looks up each id in order. For a sub-layout
 * it finds the container view and passes it to that binding's own bind, which checks the
 * container's children. A null lookup at this level stops with a NullPointerException naming the
 * id, while any exception from a nested bind passes through unchanged. Views inside a sub-layout
 * are reached through the nested field, for example damageIndicatorContainer.damageIndicatorText.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.taggingviewer.widget.TagView;
import com.beltevik.sdk.ext.taggingviewer.widget.TaggableRemoteFyuseView;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding for `carmodeviewer_fullscreen_activity.xml`.
 *
 * @see CarmodeviewerDamageInfoBinding
 * @see CarmodeviewerFeatureInfoBinding
 * @see Carmodeviewer360TutorialBinding
 */
public final class CarmodeviewerFullscreenActivityBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatImageView close;

    /**
     * Nested binding over the view with id damageIndicatorContainer. Its getRoot and its own
     * damageIndicatorContainer field are both that same view.
     */
    @NonNull
    public final CarmodeviewerDamageInfoBinding damageIndicatorContainer;

    @NonNull
    public final CarmodeviewerFeatureInfoBinding featureIndicatorContainer;

    @NonNull
    public final AppCompatImageView fyuseIndicator;

    @NonNull
    public final TaggableRemoteFyuseView fyuseView;

    @NonNull
    public final Carmodeviewer360TutorialBinding guideContainer;

    @NonNull
    public final MaterialTextView message;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TagView tagView;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so it only receives views and nested bindings that bind has already verified, and
     * it just stores them.
     */
    private CarmodeviewerFullscreenActivityBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView close,
            @NonNull CarmodeviewerDamageInfoBinding damageIndicatorContainer,
            @NonNull CarmodeviewerFeatureInfoBinding featureIndicatorContainer,
            @NonNull AppCompatImageView fyuseIndicator,
            @NonNull TaggableRemoteFyuseView fyuseView,
            @NonNull Carmodeviewer360TutorialBinding guideContainer,
            @NonNull MaterialTextView message,
            @NonNull ProgressBar progress, @NonNull TagView tagView,
            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.close = close;
        this.damageIndicatorContainer = damageIndicatorContainer;
        this.featureIndicatorContainer = featureIndicatorContainer;
        this.fyuseIndicator = fyuseIndicator;
        this.fyuseView = fyuseView;
        this.guideContainer = guideContainer;
        this.message = message;
        this.progress = progress;
        this.tagView = tagView;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerFullscreenActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerFullscreenActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.carmodeviewer_fullscreen_activity, parent, false);
        // Attaching after inflation keeps root as the inflated ConstraintLayout rather than the
        // parent, which the cast in bind requires; a true flag needs a non-null parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The order is close, damageIndicatorContainer, featureIndicatorContainer, fyuseIndicator,
     * fyuseView, guideContainer, message, progress, tagView, toolbar, and the first miss decides
     * the reported id. For example, a layout without fyuseView passes close, both nested binds and
     * fyuseIndicator, then reports R.id.fyuseView.
     */
    @NonNull
    public static CarmodeviewerFullscreenActivityBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.close;
            AppCompatImageView close = rootView.findViewById(id);
            if (close == null) {
                break missingId;
            }

            id = R.id.damageIndicatorContainer;
            View damageIndicatorContainerView = rootView.findViewById(id);
            if (damageIndicatorContainerView == null) {
                break missingId;
            }
            // Runs only once the container exists. If the container lacks damageIndicatorText, the
            // nested bind throws naming damageIndicatorText rather than damageIndicatorContainer,
            // and the outer id is never turned into a message.
            CarmodeviewerDamageInfoBinding damageIndicatorContainer = CarmodeviewerDamageInfoBinding.bind(
                    damageIndicatorContainerView);

            id = R.id.featureIndicatorContainer;
            View featureIndicatorContainerView = rootView.findViewById(id);
            if (featureIndicatorContainerView == null) {
                break missingId;
            }
            CarmodeviewerFeatureInfoBinding featureIndicatorContainer = CarmodeviewerFeatureInfoBinding.bind(
                    featureIndicatorContainerView);

            id = R.id.fyuseIndicator;
            AppCompatImageView fyuseIndicator = rootView.findViewById(id);
            if (fyuseIndicator == null) {
                break missingId;
            }

            id = R.id.fyuseView;
            TaggableRemoteFyuseView fyuseView = rootView.findViewById(id);
            if (fyuseView == null) {
                break missingId;
            }

            id = R.id.guideContainer;
            View guideContainerView = rootView.findViewById(id);
            if (guideContainerView == null) {
                break missingId;
            }
            // The outer check covers only the container id; whatever
            // Carmodeviewer360TutorialBinding.bind requires of that view is enforced inside that
            // call.
            Carmodeviewer360TutorialBinding guideContainer = Carmodeviewer360TutorialBinding.bind(
                    guideContainerView);

            id = R.id.message;
            MaterialTextView message = rootView.findViewById(id);
            if (message == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = rootView.findViewById(id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.tagView;
            TagView tagView = rootView.findViewById(id);
            if (tagView == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // Reached only after every lookup and nested bind succeeded; a root that is not a
            // ConstraintLayout fails this cast with ClassCastException.
            return new CarmodeviewerFullscreenActivityBinding((ConstraintLayout) rootView, close,
                    damageIndicatorContainer, featureIndicatorContainer, fyuseIndicator, fyuseView,
                    guideContainer, message, progress, tagView, toolbar);
        }
        // getResourceName gives a package:type/entry string for the last id tried, and it throws
        // Resources.NotFoundException if that id has no name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
