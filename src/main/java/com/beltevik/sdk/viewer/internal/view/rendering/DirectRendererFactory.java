/*
 * Builds DirectRenderer views, each from the context and attribute set captured when the factory
 * was constructed, so all renderers it makes share them.
 */
package com.beltevik.sdk.viewer.internal.view.rendering;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.rendering.FyuseRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;
import com.beltevik.sdk.common.rendering.RendererFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class DirectRendererFactory implements RendererFactory<DirectRenderer> {

    protected Context context;
    protected AttributeSet attributes;

    public DirectRendererFactory(Context context, AttributeSet attributes) {
        this.context = context;
        this.attributes = attributes;
    }

    /**
     * Each call returns a new view; the DirectRenderer constructor attaches its own relay listener
     * to the given delegate.
     */
    @Override
    public DirectRenderer create(@NonNull RenderDelegate delegate, @Nullable FyuseRenderer.RendererListener listener) {
        return new DirectRenderer(context, attributes, delegate, listener);
    }
}
