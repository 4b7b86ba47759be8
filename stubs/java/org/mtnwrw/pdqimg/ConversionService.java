package org.mtnwrw.pdqimg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/** Stand-in for pdqimg's conversions between a PDQImage and RGBA pixels (BT.601). */
public class ConversionService {
    public static class ConversionError extends Exception {
        public ConversionError(String message) {
            super(message);
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** The pixels of image as ARGB ints. */
    static int[] toArgb(PDQImage image) throws ConversionError {
        if (image.data == null) throw new ConversionError("Image is closed");
        final int w = image.getWidth(), h = image.getHeight(), frame = w * h;
        final ByteBuffer d = image.data;
        final int[] argb = new int[frame];
        final boolean yuv = PDQImage.isYuv(image.getFormat());
        final int uFirst = image.getFormat() == 17 ? 1 : 0;
        for (int i = 0; i < frame; i++) {
            int r, g, b;
            if (yuv) {
                final int uv = frame + (i / w >> 1) * w + (i % w & ~1);
                final int c = (d.get(i) & 0xff) - 16;
                final int u = (d.get(uv + uFirst) & 0xff) - 128, v = (d.get(uv + 1 - uFirst) & 0xff) - 128;
                r = clamp((298 * c + 409 * v + 128) >> 8);
                g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                b = clamp((298 * c + 516 * u + 128) >> 8);
            } else {
                r = d.get(4 * i) & 0xff;
                g = d.get(4 * i + 1) & 0xff;
                b = d.get(4 * i + 2) & 0xff;
            }
            argb[i] = 0xff000000 | r << 16 | g << 8 | b;
        }
        return argb;
    }

    /** Fills image from ARGB ints. */
    static void fromArgb(int[] argb, PDQImage image) {
        final int w = image.getWidth(), h = image.getHeight(), frame = w * h;
        final ByteBuffer d = image.data;
        final boolean yuv = PDQImage.isYuv(image.getFormat());
        final int uFirst = image.getFormat() == 17 ? 1 : 0;
        for (int i = 0; i < frame; i++) {
            final int r = argb[i] >> 16 & 0xff, g = argb[i] >> 8 & 0xff, b = argb[i] & 0xff;
            if (yuv) {
                d.put(i, (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((i / w & 1) == 0 && (i % w & 1) == 0) {
                    final int uv = frame + (i / w >> 1) * w + i % w;
                    d.put(uv + uFirst, (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    d.put(uv + 1 - uFirst, (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            } else {
                d.put(4 * i, (byte) r).put(4 * i + 1, (byte) g).put(4 * i + 2, (byte) b).put(4 * i + 3, (byte) 0xff);
            }
        }
    }

    public static void convertPDQImageToBitmap(PDQImage image, Bitmap bitmap, boolean unused1, boolean unused2) throws ConversionError {
        bitmap.setPixels(toArgb(image), 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    }

    /** Writes the image as RGBA into rgba and returns it. */
    public static ByteBuffer convertPDQImageToRGBA(PDQImage image, ByteBuffer rgba) throws ConversionError {
        final int[] argb = toArgb(image);
        for (int i = 0; i < argb.length; i++) {
            rgba.put(4 * i, (byte) (argb[i] >> 16)).put(4 * i + 1, (byte) (argb[i] >> 8))
                    .put(4 * i + 2, (byte) argb[i]).put(4 * i + 3, (byte) 0xff);
        }
        return rgba;
    }
}
