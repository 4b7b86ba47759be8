/*
 * Lazily creates one RenderScript context from the SDK context and hands that same instance to
 * every caller; the synchronized getter keeps concurrent first calls from creating two.
 */
package com.beltevik.sdk.viewer.internal.util;

import android.renderscript.RenderScript;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.FyuseSDK;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class RenderScriptHolder {

  private RenderScriptHolder() {
  }

  private static RenderScript renderScript;

  static synchronized RenderScript getRenderScript() {
    if (renderScript == null) {
      renderScript = RenderScript.create(FyuseSDK.getContext());
    }
    return renderScript;
  }
}
