/*
 * Wraps a layout whose whole tree is one MaterialTextView, so bind does no child lookups and the
 * root is the only view exposed.
 */
package com.beltevik.sdk.ext.carmodeviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.beltevik.sdk.ext.carmodeviewer.R;
import com.google.android.material.textview.MaterialTextView;

/**
 * A view binding for `carmodeviewer_error_pager_item.xml`.
 */
public final class CarmodeviewerErrorPagerItemBinding implements ViewBinding {
    @NonNull
    private final MaterialTextView rootView;

    private CarmodeviewerErrorPagerItemBinding(@NonNull MaterialTextView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public MaterialTextView getRoot() {
        return rootView;
    }

    @NonNull
    public static CarmodeviewerErrorPagerItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CarmodeviewerErrorPagerItemBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to the check below so that root stays the text view itself, which the
        // cast in bind requires.
        View root = inflater.inflate(R.layout.carmodeviewer_error_pager_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A null argument throws NullPointerException with the message rootView before the cast. Any
     * other view type fails the cast with ClassCastException, since this binding can only hold a
     * MaterialTextView root.
     */
    @NonNull
    public static CarmodeviewerErrorPagerItemBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        return new CarmodeviewerErrorPagerItemBinding((MaterialTextView) rootView);
    }
}
