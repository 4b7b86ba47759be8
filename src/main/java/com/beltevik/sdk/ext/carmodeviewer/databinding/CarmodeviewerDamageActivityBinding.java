/*
 * Wraps an inflated damage-screen layout whose root is a ConstraintLayout and exposes fourteen of
 * its child views as final public fields. Both inflate overloads end in bind, which looks up each
 * required child by resource id in a fixed order and only then calls the private constructor. So a
 * binding exists only when every view was found. A lookup that returns null stops construction
 * with a NullPointerException that names that id's resource.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.beltevik.sdk.ext.carmodeviewer.internal.widget.DotIndicator;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding for `carmodeviewer_damage_activity.xml`.
 */
public final class CarmodeviewerDamageActivityBinding implements ViewBinding {
    /**
     * Root of the inflated tree, the same object that was given to bind; it is reachable only
     * through getRoot, not as a public field.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Each public view field below is non-null once construction finishes, because bind does not
     * construct the binding unless findViewById returned a view for every id.
     */
    @NonNull
    public final AppCompatImageView close;

    @NonNull
    public final MaterialTextView message;

    @NonNull
    public final AppCompatImageButton navigateBack;

    @NonNull
    public final AppCompatImageButton navigateForward;

    @NonNull
    public final Guideline navigationHintCenterBarrier;

    @NonNull
    public final ConstraintLayout navigationHintContainer;

    @NonNull
    public final AppCompatImageView navigationHintImage;

    @NonNull
    public final ProgressBar navigationHintProgress;

    @NonNull
    public final MaterialTextView navigationHintText;

    @NonNull
    public final AppCompatImageView navigationHintZoom;

    @NonNull
    public final LinearLayout pagerControls;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final ViewPager2 viewPager;

    @NonNull
    public final DotIndicator viewPagerIndicator;

    /**
     * Only stores the views it is given and checks nothing; because it is private, bind, which has
     * already verified every view, is the only way to reach it.
     */
    private CarmodeviewerDamageActivityBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatImageView close, @NonNull MaterialTextView message,
            @NonNull AppCompatImageButton navigateBack,
            @NonNull AppCompatImageButton navigateForward,
            @NonNull Guideline navigationHintCenterBarrier,
            @NonNull ConstraintLayout navigationHintContainer,
            @NonNull AppCompatImageView navigationHintImage,
            @NonNull ProgressBar navigationHintProgress,
            @NonNull MaterialTextView navigationHintText,
            @NonNull AppCompatImageView navigationHintZoom,
            @NonNull LinearLayout pagerControls,
            @NonNull ProgressBar progress,
            @NonNull ViewPager2 viewPager, @NonNull DotIndicator viewPagerIndicator) {
        this.rootView = rootView;
        this.close = close;
        this.message = message;
        this.navigateBack = navigateBack;
        this.navigateForward = navigateForward;
        this.navigationHintCenterBarrier = navigationHintCenterBarrier;
        this.navigationHintContainer = navigationHintContainer;
        this.navigationHintImage = navigationHintImage;
        this.navigationHintProgress = navigationHintProgress;
        this.navigationHintText = navigationHintText;
        this.navigationHintZoom = navigationHintZoom;
        this.pagerControls = pagerControls;
        this.progress = progress;
        this.viewPager = viewPager;
        this.viewPagerIndicator = viewPagerIndicator;
    }

    /**
     * Returns the same ConstraintLayout that bind received, not a copy or a new inflation.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater has no container to derive the root's layout params from, and
     * the result is left unattached for the caller to place.
     */
    @NonNull
    public static CarmodeviewerDamageActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only supplies layout params during inflation, so a true attachToParent needs a
     * non-null parent, because addView is then called on it directly.
     */
    @NonNull
    public static CarmodeviewerDamageActivityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.carmodeviewer_damage_activity, parent, false);
        // Attaching by hand instead of letting the inflater attach keeps root as the inflated
        // layout's own root rather than the parent, which bind needs for its lookups and its
        // ConstraintLayout cast.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each miss breaks out of the labelled block while id still holds the id that failed, so the
     * error names the first absent view in this order. For example, if navigateForward is absent,
     * the checks for close, message and navigateBack pass, and the message ends with the resource
     * name of R.id.navigateForward.
     */
    @NonNull
    public static CarmodeviewerDamageActivityBinding bind(@NonNull View rootView) {
        // Declared outside the block so that its last value survives the break and can be turned
        // into a name for the exception.
        int id;
        missingId: {
            id = R.id.close;
            AppCompatImageView close = rootView.findViewById(id);
            if (close == null) {
                break missingId;
            }

            id = R.id.message;
            MaterialTextView message = rootView.findViewById(id);
            if (message == null) {
                break missingId;
            }

            id = R.id.navigateBack;
            AppCompatImageButton navigateBack = rootView.findViewById(id);
            if (navigateBack == null) {
                break missingId;
            }

            id = R.id.navigateForward;
            AppCompatImageButton navigateForward = rootView.findViewById(id);
            if (navigateForward == null) {
                break missingId;
            }

            id = R.id.navigationHintCenterBarrier;
            Guideline navigationHintCenterBarrier = rootView.findViewById(id);
            if (navigationHintCenterBarrier == null) {
                break missingId;
            }

            id = R.id.navigationHintContainer;
            ConstraintLayout navigationHintContainer = rootView.findViewById(id);
            if (navigationHintContainer == null) {
                break missingId;
            }

            id = R.id.navigationHintImage;
            AppCompatImageView navigationHintImage = rootView.findViewById(id);
            if (navigationHintImage == null) {
                break missingId;
            }

            id = R.id.navigationHintProgress;
            ProgressBar navigationHintProgress = rootView.findViewById(id);
            if (navigationHintProgress == null) {
                break missingId;
            }

            id = R.id.navigationHintText;
            MaterialTextView navigationHintText = rootView.findViewById(id);
            if (navigationHintText == null) {
                break missingId;
            }

            id = R.id.navigationHintZoom;
            AppCompatImageView navigationHintZoom = rootView.findViewById(id);
            if (navigationHintZoom == null) {
                break missingId;
            }

            id = R.id.pagerControls;
            LinearLayout pagerControls = rootView.findViewById(id);
            if (pagerControls == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = rootView.findViewById(id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager2 viewPager = rootView.findViewById(id);
            if (viewPager == null) {
                break missingId;
            }

            id = R.id.viewPagerIndicator;
            DotIndicator viewPagerIndicator = rootView.findViewById(id);
            if (viewPagerIndicator == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups succeeded; if the root is not a
            // ConstraintLayout, the cast throws ClassCastException, a separate failure from an
            // absent child.
            return new CarmodeviewerDamageActivityBinding((ConstraintLayout) rootView, close,
                    message, navigateBack, navigateForward, navigationHintCenterBarrier,
                    navigationHintContainer, navigationHintImage, navigationHintProgress,
                    navigationHintText, navigationHintZoom, pagerControls, progress, viewPager,
                    viewPagerIndicator);
        }
        // getResourceName gives a package:type/entry string for the id, and it throws
        // Resources.NotFoundException if the id has no name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
