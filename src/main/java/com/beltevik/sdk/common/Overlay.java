package com.beltevik.sdk.common;

import androidx.annotation.Nullable;

import com.beltevik.sdk.common.rendering.RenderDelegate;

import proguard.KeepPublic;

/** Overlay that is rendered, resized and released together with a {@link RenderDelegate}. */
@KeepPublic
public interface Overlay {

  /** Renders the overlay. */
  void render(@Nullable RenderDelegate renderer);

  /** Releases the overlay. */
  void release(@Nullable RenderDelegate renderer);

  /** Informs the overlay that the surface size has been changed. */
  void setSurfaceSize(int width, int height);
}
