/*
 * Builds small blurred bitmaps. decodeBlurThumbnail unpacks a Base64 string of size bytes and
 * pixel bytes into an ARGB bitmap, then passes it to blur, which runs a RenderScript blur using
 * the shared context from RenderScriptHolder. Both methods log any exception and return null
 * instead of throwing.
 */
package com.beltevik.sdk.viewer.internal.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ImageHelper {

  private static final String TAG = "ImageHelper";

  @Nullable
  public static Bitmap blur(Bitmap original) {
    if (original.isRecycled()) return null;
    Allocation input = null;
    Allocation output = null;
    ScriptIntrinsicBlur blurIntrinsic = null;
    try {
      RenderScript rs = RenderScriptHolder.getRenderScript();
      input = Allocation.createFromBitmap(rs, original);
      output = Allocation.createTyped(rs, input.getType());
      blurIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
      blurIntrinsic.setRadius(1f);
      blurIntrinsic.setInput(input);
      blurIntrinsic.forEach(output);
      // The blurred pixels overwrite the input bitmap, so the caller gets back the same object.
      output.copyTo(original);
      return original;
    } catch (Exception e) {
      DLog.e(TAG, "Make blur failed", e);
      return null;
    } finally {
      // The per-call allocations and script are destroyed on both paths; the shared RenderScript
      // context is left alive.
      if (input != null) input.destroy();
      if (output != null) output.destroy();
      if (blurIntrinsic != null) blurIntrinsic.destroy();
    }
  }

  public static Bitmap decodeBlurThumbnail(String colors) {
    try {
      byte[] dst = Base64.decode(colors, 0);
      // Two leading bytes hold width and height, followed by three bytes per pixel; for example,
      // 14 bytes give (14 - 2) / 3 = 4 pixels, and leftover bytes are ignored.
      int[] pixels = new int[(dst.length - 2) / 3];
      int bmpWidth = dst[0];
      int bmpHeight = dst[1];
      for (int i = 0; i < pixels.length; i++) {
        int offset = i * 3;
        // Pixel bytes are stored in blue, green, red order.
        int b = dst[2 + offset] & 0xFF;
        int g = dst[3 + offset] & 0xFF;
        int r = dst[4 + offset] & 0xFF;
        pixels[i] = Color.rgb(r, g, b);
      }
      Bitmap bmp = Bitmap.createBitmap(pixels, bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
      return blur(bmp);

    } catch (Exception e) {
      DLog.e(TAG, "Failed make blur thumbnail", e);
    }
    return null;
  }

}
