/*
 * Holds one camera image as bytes, a GL texture id, or both, together with its capture timestamp
 * and camera values that are set later. getBytes copies into the caller's buffer, converting
 * through ColorHelper when RGBA is asked for and the stored bytes are not FLEX_RGBA_8888, and
 * otherwise copying the raw bytes, cut to fit. mapSize and getTexture return their input size or
 * the stored texture as they are. Release of the last reference is passed on to the parent, if
 * there is one.
 */
package com.beltevik.sdk.ar.impl;

import android.util.Size;

import com.beltevik.sdk.common.ext.internal.util.ColorHelper;

import java.nio.ByteBuffer;

import proguard.KeepNative;

/**
 * A camera image (YUV or RGBA bytes and/or a GL texture) as the AR engine takes it. Plain-Java
 * stand-in for the native image source: it keeps what it is given and hands the bytes back,
 * converting YUV420SP to RGBA on request; it does not rotate or scale.
 */
@KeepNative
public class ARAndroidImageSource extends ReferenceCounted.Default {
    /** Upright modes, and the "as stored" format. */
    public static final int Indifferent = 0;
    public static final int MultipleOf90 = 1;
    public static final int ExactGravity = 2;
    /** Byte format: RGBA, 4 bytes a pixel. */
    public static final int RGBA = 4;

    private final ReferenceCounted.Notifiable parent;
    private final long timestamp;
    private final ByteBuffer bytes;
    private final int bytesFormat;
    private final int width;
    private final int height;
    private final int texture;
    private double exposure;
    private int iso;
    private double horizontalFieldOfView;
    private double rollingShutterSkew;

    /**
     * Bytes-only image: delegates with texture id 0, so getTexture returns 0.
     */
    public ARAndroidImageSource(ReferenceCounted.Notifiable parent, long timestamp, ByteBuffer bytes, int format,
                                int width, int height, int orientation) {
        this(parent, timestamp, 0, false, 0, 0, 0, bytes, format, width, height, orientation);
    }

    /**
     * Texture-only image: bytes are null, so getBytes copies nothing, and the texture dimensions
     * double as the image width and height.
     */
    public ARAndroidImageSource(ReferenceCounted.Notifiable parent, long timestamp, int texture, boolean oesTexture,
                                int textureWidth, int textureHeight, int textureFormat, int orientation) {
        this(parent, timestamp, texture, oesTexture, textureWidth, textureHeight, textureFormat, null, 0,
                textureWidth, textureHeight, orientation);
    }

    public ARAndroidImageSource(ReferenceCounted.Notifiable parent, long timestamp, int texture, boolean oesTexture,
                                int textureWidth, int textureHeight, int textureFormat, ByteBuffer bytes, int format,
                                int width, int height, int orientation) {
        this.parent = parent;
        this.timestamp = timestamp;
        this.texture = texture;
        // The buffer is kept by reference, so later writes by its owner are visible to getBytes.
        this.bytes = bytes;
        this.bytesFormat = format;
        this.width = width;
        this.height = height;
    }

    public static long getCPtr(ARAndroidImageSource source) {
        return 0;
    }

    public Object getParent() {
        return parent;
    }

    @Override
    public void notifyAllReferencesReleased() {
        // Passes the release on to the parent; with no parent it does nothing.
        if (parent != null) parent.notifyAllReferencesReleased();
    }

    /** Copies the image into buffer, as RGBA when format is RGBA and the image holds YUV420SP. */
    public void getBytes(ByteBuffer buffer, Size size, int format, int uprightMode) {
        // Nothing is written when either the stored bytes or the destination is missing.
        if (bytes == null || buffer == null) return;
        // Reads from a duplicate so the stored buffer's position and limit stay as they are
        // between calls, and rewind starts the read at byte 0.
        ByteBuffer src = bytes.duplicate();
        src.rewind();
        // Writing also starts at position 0, over whatever the buffer held.
        buffer.rewind();
        // Conversion runs whenever RGBA is requested and the stored format is anything other than
        // FLEX_RGBA_8888; asking for RGBA from RGBA bytes, or for any other format, takes the raw
        // copy instead.
        if (format == RGBA && bytesFormat != android.graphics.ImageFormat.FLEX_RGBA_8888) {
            ColorHelper.convertYUV420SPToRGBA(src, buffer, width, height);
        } else {
            // Shortens the source so put cannot overflow the buffer: 1000 stored bytes into a
            // 600-byte buffer copy only the first 600. A shorter source leaves the rest of the
            // buffer as it was.
            if (src.remaining() > buffer.remaining()) src.limit(src.position() + buffer.remaining());
            buffer.put(src);
        }
        // Leaves the buffer at position 0 so the caller reads from the start.
        buffer.rewind();
    }

    /**
     * Returns the requested size unchanged whatever the upright mode.
     */
    public Size mapSize(Size size, int uprightMode) {
        return size;
    }

    /**
     * Returns the stored texture id whatever size or format is asked for, or 0 for a bytes-only
     * image.
     */
    public int getTexture(Size size, int format, int uprightMode) {
        return texture;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getExposure() {
        return exposure;
    }

    public void setExposure(double exposure) {
        this.exposure = exposure;
    }

    public int getIso() {
        return iso;
    }

    public void setIso(int iso) {
        this.iso = iso;
    }

    public double getHorizontalFieldOfView() {
        return horizontalFieldOfView;
    }

    public void setHorizontalFieldOfView(double horizontalFieldOfView) {
        this.horizontalFieldOfView = horizontalFieldOfView;
    }

    public double getRollingShutterSkew() {
        return rollingShutterSkew;
    }

    public void setRollingShutterSkew(double rollingShutterSkew) {
        this.rollingShutterSkew = rollingShutterSkew;
    }

    public void releaseCachedResources() {
    }

    public void dumpStatistics() {
    }

    public void delete() {
    }
}
