/*
 * Binds the views of the carmodeviewer_pager_item_fyuse layout to typed fields, so callers reach
 * them without repeated id lookups. A caller either inflates the layout through one of the two
 * inflate overloads, which both end in bind, or passes an existing root view straight to bind.
 * bind looks up each required child by id in a fixed order and wraps four of them in their own
 * nested binding objects. It builds the instance only when every view is found, and otherwise
 * throws naming the first id that is absent. The root must be a RelativeLayout, since bind casts
 * it to one and also exposes it as itemContainer.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.taggingviewer.widget.TaggableRemoteFyuseView;
import com.beltevik.sdk.ext.taggingviewer.widget.internal.photoview.PhotoView;

public final class CarmodeviewerPagerItemFyuseBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * This field and the other three fields typed as bindings hold nested binding objects built by
     * their own bind methods from the included views, so their children are reached through those
     * objects' fields.
     */
    @NonNull
    public final CarmodeviewerDamageInfoBinding damageIndicatorContainer;

    @NonNull
    public final CarmodeviewerFeatureInfoBinding featureIndicatorContainer;

    @NonNull
    public final Carmodeviewer360ButtonBinding fyuseIndicatorContainer;

    @NonNull
    public final TaggableRemoteFyuseView fyuseView;

    @NonNull
    public final PhotoView image;

    @NonNull
    public final RelativeLayout indicatorContainer;

    @NonNull
    public final CarmodeviewerInteriorButtonBinding interiorIndicatorContainer;

    /**
     * Holds the same object as rootView, because bind assigns the cast root to both.
     */
    @NonNull
    public final RelativeLayout itemContainer;

    @NonNull
    public final ProgressBar progress;

    private CarmodeviewerPagerItemFyuseBinding(@NonNull RelativeLayout rootView,
            @NonNull CarmodeviewerDamageInfoBinding damageIndicatorContainer,
            @NonNull CarmodeviewerFeatureInfoBinding featureIndicatorContainer,
            @NonNull Carmodeviewer360ButtonBinding fyuseIndicatorContainer,
            @NonNull TaggableRemoteFyuseView fyuseView, @NonNull PhotoView image,
            @NonNull RelativeLayout indicatorContainer,
            @NonNull CarmodeviewerInteriorButtonBinding interiorIndicatorContainer,
            @NonNull RelativeLayout itemContainer, @NonNull ProgressBar progress) {
        this.rootView = rootView;
        this.damageIndicatorContainer = damageIndicatorContainer;
        this.featureIndicatorContainer = featureIndicatorContainer;
        this.fyuseIndicatorContainer = fyuseIndicatorContainer;
        this.fyuseView = fyuseView;
        this.image = image;
        this.indicatorContainer = indicatorContainer;
        this.interiorIndicatorContainer = interiorIndicatorContainer;
        this.itemContainer = itemContainer;
        this.progress = progress;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerPagerItemFyuseBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent and no attaching, the root's layout params are not resolved against
        // any parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerPagerItemFyuseBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attachToParent false and adds the view by hand below, because inflating
        // with true would make inflate return the parent instead of the layout root that bind
        // needs.
        View root = inflater.inflate(R.layout.carmodeviewer_pager_item_fyuse, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CarmodeviewerPagerItemFyuseBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required view that is missing.
        int id;
        // For example, if every lookup succeeds up to image and image is missing, id still holds
        // R.id.image when control leaves the block, and that id is what gets reported.
        missingId: {
            id = R.id.damageIndicatorContainer;
            View damageIndicatorContainer = rootView.findViewById(id);
            if (damageIndicatorContainer == null) {
                break missingId;
            }
            // The nested bind runs before the next lookup, so a missing view inside the included
            // layout fails there first, before later ids in this layout are checked.
            CarmodeviewerDamageInfoBinding binding_damageIndicatorContainer = CarmodeviewerDamageInfoBinding.bind(damageIndicatorContainer);

            id = R.id.featureIndicatorContainer;
            View featureIndicatorContainer = rootView.findViewById(id);
            if (featureIndicatorContainer == null) {
                break missingId;
            }
            CarmodeviewerFeatureInfoBinding binding_featureIndicatorContainer = CarmodeviewerFeatureInfoBinding.bind(featureIndicatorContainer);

            id = R.id.fyuseIndicatorContainer;
            View fyuseIndicatorContainer = rootView.findViewById(id);
            if (fyuseIndicatorContainer == null) {
                break missingId;
            }
            Carmodeviewer360ButtonBinding binding_fyuseIndicatorContainer = Carmodeviewer360ButtonBinding.bind(fyuseIndicatorContainer);

            id = R.id.fyuseView;
            // If a view with this id exists but has another type, the cast throws
            // ClassCastException rather than the missing-view error.
            TaggableRemoteFyuseView fyuseView = (TaggableRemoteFyuseView) rootView.findViewById(id);
            if (fyuseView == null) {
                break missingId;
            }

            id = R.id.image;
            PhotoView image = (PhotoView) rootView.findViewById(id);
            if (image == null) {
                break missingId;
            }

            id = R.id.indicatorContainer;
            RelativeLayout indicatorContainer = (RelativeLayout) rootView.findViewById(id);
            if (indicatorContainer == null) {
                break missingId;
            }

            id = R.id.interiorIndicatorContainer;
            View interiorIndicatorContainer = rootView.findViewById(id);
            if (interiorIndicatorContainer == null) {
                break missingId;
            }
            CarmodeviewerInteriorButtonBinding binding_interiorIndicatorContainer = CarmodeviewerInteriorButtonBinding.bind(interiorIndicatorContainer);

            // There is no lookup here: the root itself serves as the item container, and id is
            // left unchanged.
            RelativeLayout itemContainer = (RelativeLayout) rootView;

            id = R.id.progress;
            ProgressBar progress = (ProgressBar) rootView.findViewById(id);
            if (progress == null) {
                break missingId;
            }

            // Reached only when every lookup above found its view.
            return new CarmodeviewerPagerItemFyuseBinding((RelativeLayout) rootView, binding_damageIndicatorContainer, binding_featureIndicatorContainer, binding_fyuseIndicatorContainer, fyuseView, image, indicatorContainer, binding_interiorIndicatorContainer, itemContainer, progress);
        }
        // Turns the numeric id left behind by the break into its full resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
