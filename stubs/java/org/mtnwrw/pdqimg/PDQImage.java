package org.mtnwrw.pdqimg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Stand-in for the pdqimg library (org.mtnwrw.pdqimg, not served by any registry here): an image
 * of width x height pixels held uncompressed. Format 35 (YUV_420_888) and 17 (NV21) are 4:2:0
 * semi-planar (a Y plane, then interleaved chroma pairs: U,V for 35, V,U for 17); any other
 * format is RGBA, 4 bytes a pixel.
 */
public class PDQImage {
    private int width;
    private int height;
    private int format;
    ByteBuffer data;

    public PDQImage(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.data = ByteBuffer.allocateDirect(byteSize(width, height, format));
    }

    static int byteSize(int width, int height, int format) {
        return isYuv(format) ? width * height * 3 / 2 : width * height * 4;
    }

    static boolean isYuv(int format) {
        return format == 35 || format == 17;
    }

    private static PDQImage reuse(PDQImage img, int width, int height, int format) {
        if (img != null && img.data != null && img.width == width && img.height == height && img.format == format) {
            return img;
        }
        return new PDQImage(width, height, format);
    }

    /** Copies the bytes of an image in the given format (laid out as described above). */
    public static PDQImage createFromByteBuffer(ByteBuffer src, int width, int height, int format, PDQImage img) {
        final PDQImage image = reuse(img, width, height, format);
        final ByteBuffer from = src.duplicate();
        from.rewind();
        from.limit(Math.min(from.capacity(), image.data.capacity()));
        image.data.clear();
        image.data.put(from);
        image.data.rewind();
        return image;
    }

    /** An image in the given format from RGBA pixels (4 bytes a pixel). */
    public static PDQImage createFromRGBAByteBuffer(ByteBuffer rgba, int width, int height, int format, PDQImage img) {
        final int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xff000000 | (rgba.get(4 * i) & 0xff) << 16 | (rgba.get(4 * i + 1) & 0xff) << 8 | (rgba.get(4 * i + 2) & 0xff);
        }
        final PDQImage image = reuse(img, width, height, format);
        ConversionService.fromArgb(argb, image);
        return image;
    }

    public static PDQImage createFromBitmap(Bitmap bitmap, int format, PDQImage img) {
        final int w = bitmap.getWidth(), h = bitmap.getHeight();
        final int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        final PDQImage image = reuse(img, w, h, format);
        ConversionService.fromArgb(argb, image);
        return image;
    }

    /** A plane of the image's bytes. */
    public static class Plane {
        private final ByteBuffer buffer;

        Plane(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    /**
     * The planes of a 4:2:0 image: 0 the Y plane, 1 and 2 the interleaved chroma (U,V for format
     * 35, V,U for 17); an RGBA image is one plane.
     */
    public Plane[] getPlanes() {
        final ByteBuffer all = data.duplicate();
        all.rewind();
        if (!isYuv(format)) {
            return new Plane[]{new Plane(all)};
        }
        final int lumaSize = width * height;
        all.limit(lumaSize);
        final ByteBuffer luma = all.slice();
        final ByteBuffer rest = data.duplicate();
        rest.position(lumaSize);
        final ByteBuffer chroma = rest.slice();
        return new Plane[]{new Plane(luma), new Plane(chroma), new Plane(chroma.duplicate())};
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    /** Bytes held by the image. */
    public long getSize() {
        return data == null ? 0 : data.capacity();
    }

    /** Swaps the two chroma bytes of every pair of a 4:2:0 image. */
    public void swapUVChannels(boolean unused) {
        if (!isYuv(format)) return;
        for (int i = width * height; i + 1 < data.capacity(); i += 2) {
            final byte t = data.get(i);
            data.put(i, data.get(i + 1));
            data.put(i + 1, t);
        }
    }

    /**
     * The image read as an optical-flow field: two floats (dx, dy) a pixel, from its first two
     * bytes (YUV: luma and the pixel's first chroma byte) scaled from 0..255 to -1..1.
     */
    public PDQBuffer flowToFloat() {
        final PDQBuffer out = new PDQBuffer(width * height * 8);
        final ByteBuffer floats = out.buffer;
        final boolean yuv = isYuv(format);
        for (int i = 0; i < width * height; i++) {
            final int a = data.get(yuv ? i : 4 * i) & 0xff;
            final int b = data.get(yuv ? width * height + (i / width >> 1) * width + (i % width & ~1) : 4 * i + 1) & 0xff;
            floats.putFloat(8 * i, (a - 127.5f) / 127.5f).putFloat(8 * i + 4, (b - 127.5f) / 127.5f);
        }
        return out;
    }

    public void close() {
        data = null;
    }
}
