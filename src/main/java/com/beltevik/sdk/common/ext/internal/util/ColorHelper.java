package com.beltevik.sdk.common.ext.internal.util;

import android.media.Image;

import androidx.annotation.RestrictTo;

import java.nio.ByteBuffer;

/**
 * Pixel conversions between RGBA (4 bytes a pixel) and YUV420SP, here NV12: a full-size Y plane,
 * then one interleaved U,V pair per 2x2 block (BT.601, video range). Java replacement for the
 * colorhelper native library. Buffers are used from index 0.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ColorHelper {

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    public static void convertYUV420SPToRGBA(ByteBuffer src, ByteBuffer dst, int width, int height) {
        final int frame = width * height;
        for (int y = 0; y < height; y++) {
            final int uvRow = frame + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                final int c = (src.get(y * width + x) & 0xff) - 16;
                final int uv = uvRow + (x & ~1);
                final int d = (src.get(uv) & 0xff) - 128;
                final int e = (src.get(uv + 1) & 0xff) - 128;
                final int o = (y * width + x) * 4;
                dst.put(o, (byte) clamp((298 * c + 409 * e + 128) >> 8));
                dst.put(o + 1, (byte) clamp((298 * c - 100 * d - 208 * e + 128) >> 8));
                dst.put(o + 2, (byte) clamp((298 * c + 516 * d + 128) >> 8));
                dst.put(o + 3, (byte) 0xff);
            }
        }
    }

    public static void convertRGBAToYUV420SP(ByteBuffer src, ByteBuffer dst, int width, int height) {
        final int frame = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int o = (y * width + x) * 4;
                final int r = src.get(o) & 0xff, g = src.get(o + 1) & 0xff, b = src.get(o + 2) & 0xff;
                dst.put(y * width + x, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((y & 1) == 0 && (x & 1) == 0) {
                    final int uv = frame + (y >> 1) * width + x;
                    dst.put(uv, (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    dst.put(uv + 1, (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    /** Turns a YUV420SP image upside down in place. */
    public static void rotate180YUV420(ByteBuffer image, int width, int height) {
        reverse(image, 0, width * height, 1);
        reverse(image, width * height, width * height / 2, 2);
    }

    /** Turns an RGBA image upside down in place. */
    public static void rotate180RGBA(ByteBuffer image, int width, int height) {
        reverse(image, 0, width * height * 4, 4);
    }

    /** Reverses the order of the groups of {@code group} bytes in [start, start + length). */
    private static void reverse(ByteBuffer buffer, int start, int length, int group) {
        for (int i = start, j = start + length - group; i < j; i += group, j -= group) {
            for (int k = 0; k < group; k++) {
                final byte t = buffer.get(i + k);
                buffer.put(i + k, buffer.get(j + k));
                buffer.put(j + k, t);
            }
        }
    }

    /** Copies a YUV_420_888 image into dst as NV12, whatever its plane strides. */
    public static void toNV12(Image image, ByteBuffer dst) {
        final int width = image.getWidth(), height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer yPlane = planes[0].getBuffer();
        final int yRow = planes[0].getRowStride(), yPixel = planes[0].getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(y * width + x, yPlane.get(y * yRow + x * yPixel));
            }
        }
        final ByteBuffer u = planes[1].getBuffer(), v = planes[2].getBuffer();
        final int uvRow = planes[1].getRowStride(), uvPixel = planes[1].getPixelStride();
        final int frame = width * height;
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width / 2; x++) {
                final int o = y * uvRow + x * uvPixel;
                dst.put(frame + y * width + 2 * x, u.get(o));
                dst.put(frame + y * width + 2 * x + 1, v.get(o));
            }
        }
    }
}
