/*
 * Binds a small layout whose root LinearLayout holds an image and a text view, and exposes both
 * along with the root itself under a second name. bind finds the two children by id and throws a
 * NullPointerException that names the first one absent. The container field is just the root cast,
 * with no lookup.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding for `carmodeviewer_feature_info.xml`.
 *
 * @see CarmodeviewerFullscreenActivityBinding
 */
public final class CarmodeviewerFeatureInfoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageView featureIndicator;

    /**
     * Same object as rootView, since bind assigns the cast root here, so any change made through
     * one is seen through the other.
     */
    @NonNull
    public final LinearLayout featureIndicatorContainer;

    @NonNull
    public final MaterialTextView featureIndicatorText;

    private CarmodeviewerFeatureInfoBinding(@NonNull LinearLayout rootView,
            @NonNull AppCompatImageView featureIndicator,
            @NonNull LinearLayout featureIndicatorContainer,
            @NonNull MaterialTextView featureIndicatorText) {
        this.rootView = rootView;
        this.featureIndicator = featureIndicator;
        this.featureIndicatorContainer = featureIndicatorContainer;
        this.featureIndicatorText = featureIndicatorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerFeatureInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerFeatureInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A parent, if given, only shapes the root's layout params here; attaching happens below,
        // so root stays the inflated LinearLayout that bind expects.
        View root = inflater.inflate(R.layout.carmodeviewer_feature_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Parent bindings also call this, passing their included container as rootView. That view must
     * hold featureIndicator and featureIndicatorText, or this throws. Since featureIndicator is
     * checked first, when both are absent the message names that id.
     */
    @NonNull
    public static CarmodeviewerFeatureInfoBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.featureIndicator;
            AppCompatImageView featureIndicator = rootView.findViewById(id);
            if (featureIndicator == null) {
                break missingId;
            }

            // No null check is needed because the root itself is the container; a root that is not
            // a LinearLayout fails this cast with ClassCastException before the text lookup runs.
            LinearLayout featureIndicatorContainer = (LinearLayout) rootView;

            id = R.id.featureIndicatorText;
            MaterialTextView featureIndicatorText = rootView.findViewById(id);
            if (featureIndicatorText == null) {
                break missingId;
            }

            return new CarmodeviewerFeatureInfoBinding((LinearLayout) rootView, featureIndicator,
                    featureIndicatorContainer, featureIndicatorText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
