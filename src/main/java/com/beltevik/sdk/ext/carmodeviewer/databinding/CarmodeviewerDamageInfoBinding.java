/*
 * Binds a small layout whose root LinearLayout holds an image and a text view, and exposes both
 * along with the root itself under a second name. bind finds the two children by id and throws a
 * NullPointerException that names the first one absent. The container field is simply the root
 * cast, with no lookup.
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
 * A view binding for `carmodeviewer_damage_info.xml`.
 *
 * @see CarmodeviewerFullscreenActivityBinding
 */
public final class CarmodeviewerDamageInfoBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final AppCompatImageView damageIndicator;

    /**
     * Same object as rootView, since bind assigns the cast root here, so any change made through
     * one is seen through the other.
     */
    @NonNull
    public final LinearLayout damageIndicatorContainer;

    @NonNull
    public final MaterialTextView damageIndicatorText;

    private CarmodeviewerDamageInfoBinding(@NonNull LinearLayout rootView,
            @NonNull AppCompatImageView damageIndicator,
            @NonNull LinearLayout damageIndicatorContainer,
            @NonNull MaterialTextView damageIndicatorText) {
        this.rootView = rootView;
        this.damageIndicator = damageIndicator;
        this.damageIndicatorContainer = damageIndicatorContainer;
        this.damageIndicatorText = damageIndicatorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerDamageInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerDamageInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A parent, if given, only shapes the root's layout params here; attaching happens below,
        // so root stays the inflated LinearLayout that bind expects.
        View root = inflater.inflate(R.layout.carmodeviewer_damage_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Parent bindings also call this, passing their included container as rootView. That view must
     * hold damageIndicator and damageIndicatorText, or this throws. Since damageIndicator is
     * checked first, when both are absent the message names that id.
     */
    @NonNull
    public static CarmodeviewerDamageInfoBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.damageIndicator;
            AppCompatImageView damageIndicator = rootView.findViewById(id);
            if (damageIndicator == null) {
                break missingId;
            }

            // No null check is needed because the root itself is the container; a root that is not
            // a LinearLayout fails this cast with ClassCastException before the text lookup runs.
            LinearLayout damageIndicatorContainer = (LinearLayout) rootView;

            id = R.id.damageIndicatorText;
            MaterialTextView damageIndicatorText = rootView.findViewById(id);
            if (damageIndicatorText == null) {
                break missingId;
            }

            return new CarmodeviewerDamageInfoBinding((LinearLayout) rootView, damageIndicator,
                    damageIndicatorContainer, damageIndicatorText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
