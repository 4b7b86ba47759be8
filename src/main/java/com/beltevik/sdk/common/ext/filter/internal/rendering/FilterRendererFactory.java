/*
 * Builds a FilterRenderer by wrapping the given delegate in a FilterDelegate and having the
 * wrapped factory create a child renderer around that FilterDelegate. The caller's listener goes
 * to the FilterRenderer.
 */
package com.beltevik.sdk.common.ext.filter.internal.rendering;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.rendering.FyuseRenderer;
import com.beltevik.sdk.common.rendering.RenderDelegate;
import com.beltevik.sdk.common.rendering.RendererFactory;

/**
 * This class is responsible for producing specializations of the {@link FilterRenderer} class.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FilterRendererFactory implements RendererFactory<FilterRenderer> {

  private RendererFactory factory;

  public FilterRendererFactory(@NonNull RendererFactory factory) {
    this.factory = factory;
  }

  @Override
  public FilterRenderer create(@NonNull RenderDelegate renderDelegate, @Nullable FyuseRenderer.RendererListener rendererListener) {
    FilterDelegate filterDelegate = new FilterDelegate(renderDelegate);
    // No listener here, because FilterRenderer gets events through the DelegateListener it sets on
    // the FilterDelegate.
    FyuseRenderer childRenderer = factory.create(filterDelegate, null);
    FilterRenderer filterRenderer = new FilterRenderer(childRenderer, filterDelegate, rendererListener);
    return filterRenderer;
  }
}
