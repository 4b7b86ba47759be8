/*
 * Wraps one camera frame (a CPU image buffer, a GL texture, or both) with its capture metadata,
 * and exposes it as YUV, RGBA, a Bitmap or a texture. The setImage, setImageAndTexture and
 * setTexture methods fill the buffer and texture fields, then build a new ARAndroidImageSource
 * around them and delete the wrapper it replaces. Conversions either read cameraImage directly or
 * ask that wrapper for bytes. Exposure, ISO, field of view and rolling shutter skew live only in
 * the wrapper. Lifetime is reference counted: retain and release go to the wrapper, and
 * notifyAllReferencesReleased clears the frame and hands it back to FrameObjectPool for reuse.
 */
package com.beltevik.sdk.common.ext;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Pair;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.beltevik.sdk.ar.impl.ARAndroidImageSource;
import com.beltevik.sdk.ar.impl.ReferenceCounted;
import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.internal.FrameObjectPool;
import com.beltevik.sdk.common.ext.internal.util.ColorHelper;
import com.beltevik.sdk.common.ext.internal.util.LatencyTracker;
import com.beltevik.sdk.common.ext.util.NativeLoader;

import java.nio.ByteBuffer;

import proguard.KeepNative;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.GL_UNSIGNED_BYTE;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexImage2D;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glTexParameteri;
import static com.beltevik.sdk.ar.impl.ARAndroidImageSource.Indifferent;
import static com.beltevik.sdk.ar.impl.ARAndroidImageSource.RGBA;

/**
 * A frame captured by device camera(s)
 */
@SuppressWarnings("SameParameterValue")
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepNative
public class FyuseCameraFrame implements ReferenceCounted.Notifiable {

    // the native library is loaded before the upright modes are read
    static {
        NativeLoader.load();
    }

    /**
     * Upright modes are taken from ARAndroidImageSource; UPRIGHT_MODE_INDIFFFERENT is what
     * cloneYuv, the plain getRGBAImage forms and the two-argument getTexture pass to the wrapper.
     */
    public static final int UPRIGHT_MODE_INDIFFFERENT = ARAndroidImageSource.Indifferent;
    public static final int UPRIGHT_MODE_MULTIPLE_OF_90 = ARAndroidImageSource.MultipleOf90;
    public static final int UPRIGHT_MODE_EXACT_GRAVITY = ARAndroidImageSource.ExactGravity;

    private float frameNumber;
    /**
     * The values 0 and -1 mean unset. recycleInternal stores -1, and getTimestamp then tries the
     * wrapper instead.
     */
    private long timestampNS;
    private IMUSource imuSource;
    private boolean backcamera;

    private String cameraId = null;

    /**
     * The CPU copy of the frame, laid out as cameraImageType says. The type is YUV_420_888 after
     * setImage, and FLEX_RGBA_8888 after an RGBA fetch or the buffer form of setImageAndTexture.
     * It stays PRIVATE only until the first image.
     */
    private ByteBuffer cameraImage = null;
    private int cameraImageType = ImageFormat.PRIVATE;
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * cameraTexture is the texture handed in by a setter. generatedTexture is one this frame
     * created in generateTexture, and it is kept across recycling.
     */
    private int cameraTexture = 0;
    private int generatedTexture = 0;
    private int textureWidth = 0;
    private int textureHeight = 0;
    private boolean oesTexture = false;

    /**
     * Orientation is read each time a wrapper is built, so setOrientation must come before a
     * setter for the native image to see it. Both fields go back to ROTATION_90 on recycle.
     */
    private Integer orientation = Surface.ROTATION_90;
    private Integer cameraSensorOrientation = Surface.ROTATION_90;

    private Object motionManager;

    /**
     * This is the wrapper built by the most recent setter, and it is null on a new or recycled
     * frame. While it is null, retain throws, the metadata getters return 0 and the metadata
     * setters do nothing.
     */
    private ARAndroidImageSource nativeImage;

    /**
     * Test constructor: back camera and a fresh IMUSource, with no image or wrapper yet.
     */
    @VisibleForTesting
    public FyuseCameraFrame() {
        this.backcamera = true;
        this.imuSource = new IMUSource();
    }

    @VisibleForTesting
    public FyuseCameraFrame(int orientation) {
        this.backcamera = true;
        this.imuSource = new IMUSource();
        this.orientation = orientation;
    }

    /**
     * A full-resolution plane plus half as many bytes again. For example, 1920x1080 gives 2073600
     * * 3 / 2 = 3110400 bytes, and integer division rounds down for odd sizes.
     */
    public static int getEstimatedSize(final int w, final int h) {
        return w * h * 3 / 2;
    }

    // flips the image by 180 degrees and swaps the sensor orientation between 90 and 270
    private void rotateCameraImage() {
        if (cameraImage == null) return;
        // The back camera is flipped only with a sensor at ROTATION_270, the front camera only at
        // ROTATION_90. After flipping, the stored orientation switches to the other value, so a
        // second call does nothing; a back camera at 270 is rotated and then reads 90.
        if (backcamera) {
            if (cameraSensorOrientation != Surface.ROTATION_270) {
                return;
            }
            // Types other than NV21, YUV_420_888 and FLEX_RGBA_8888 keep their bytes, yet the
            // orientation is still switched.
            switch (cameraImageType) {
                case ImageFormat.NV21:
                case ImageFormat.YUV_420_888:
                    ColorHelper.rotate180YUV420(cameraImage, imageWidth, imageHeight);
                    break;
                case ImageFormat.FLEX_RGBA_8888:
                    ColorHelper.rotate180RGBA(cameraImage, imageWidth, imageHeight);
                    break;
            }
            cameraSensorOrientation = Surface.ROTATION_90;
        } else {
            if (cameraSensorOrientation != Surface.ROTATION_90) {
                return;
            }
            switch (cameraImageType) {
                case ImageFormat.NV21:
                case ImageFormat.YUV_420_888:
                    ColorHelper.rotate180YUV420(cameraImage, imageWidth, imageHeight);
                    break;
                case ImageFormat.FLEX_RGBA_8888:
                    ColorHelper.rotate180RGBA(cameraImage, imageWidth, imageHeight);
                    break;
            }
            cameraSensorOrientation = Surface.ROTATION_270;
        }
    }

    public Bitmap asBitmap() {
        // The size comes from getWidth/getHeight, which fall back to the texture size while no
        // image size is set. copyPixelsFromBuffer needs at least width*height*4 bytes from
        // getRGBAImage.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(getRGBAImage());
        return bitmap;
    }

    /**
     * retrieves deep copy of this frame in form of YUV.<br>
     * Underline {@link #nativeImage} may cache this YUV.<br>
     * You can safely recycle or modify the YUV without affecting calls to {@link #getYUVImage()}
     *
     * @param recycle optional {@link ByteBuffer} to host the YUV, this buffer is reused if its capacity
     *                is large enough for the deep copy
     */
    @Nullable
    public ByteBuffer cloneYuv(@Nullable ByteBuffer recycle) {
        // For example, 640x480 needs 640*480*3/2 = 460800 bytes. A recycle buffer with at least
        // that capacity is reused, and setting the limit hides any spare capacity from the caller.
        final int required = imageWidth * imageHeight * 3 / 2;
        if (recycle == null || recycle.capacity() < required) {
            recycle = ByteBuffer.allocateDirect(required);
        }
        recycle.limit(required);
        //get image via nativeImage as it maybe already generate the copy
        if (null != nativeImage && cameraImage == null) {
            // With only a wrapper (after setTexture, which drops cameraImage) the bytes come from
            // the native side. An RGBA buffer is converted, and any other buffer is copied byte
            // for byte; the rewinds around the copy leave cameraImage at position 0 for other
            // readers.
            nativeImage.getBytes(recycle, new Size(getWidth(), getHeight()), Indifferent, UPRIGHT_MODE_INDIFFFERENT);
        } else if (cameraImageType == ImageFormat.FLEX_RGBA_8888) {
            cameraImage.rewind();
            recycle.rewind();
            ColorHelper.convertRGBAToYUV420SP(cameraImage, recycle, imageWidth, imageHeight);
            cameraImage.rewind();
        } else {
            cameraImage.rewind();
            recycle.rewind();
            recycle.put(cameraImage);
            cameraImage.rewind();
        }
        // The copy is handed on to be read from its start.
        recycle.rewind();
        return recycle;
    }

    //destroy, releases resources the frame is holding
    public void destroy() {
        // Clears state like recycling, but also drops the buffer, and it does not hand the frame
        // back to the pool.
        recycleInternal();
        cameraImage = null;
    }

    public void dumpStatistics() {
        if (null != nativeImage) {
            nativeImage.dumpStatistics();
        }
    }

    @Override
    public void finalize() {
        // A frame collected while still holding a wrapper is reported to the pool before its
        // resources are cleared.
        if (null != nativeImage) {
            FrameObjectPool.getInstance().onFrameFinalized();
        }
        recycleInternal();
        imuSource = null;
        cameraImage = null;
    }

    /**
     * This needs a current GL context. The texture name is created once per frame, and only its
     * storage is reallocated when w or h change: 640x480 followed by 1280x720 keeps the name but
     * reallocates. recycleInternal does not delete it, so a pooled frame keeps using it.
     */
    public int generateTexture(int w, int h) {
        if (generatedTexture == 0) {
            int tex[] = new int[]{0};
            glGenTextures(1, tex, 0);
            glBindTexture(GL_TEXTURE_2D, tex[0]);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
            generatedTexture = tex[0];
        } else if (textureWidth != w || textureHeight != h) {
            glBindTexture(GL_TEXTURE_2D, generatedTexture);
            glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
        }
        textureWidth = w;
        textureHeight = h;
        return generatedTexture;
    }

    public String getCameraId() {
        return cameraId;
    }

    @Nullable
    public synchronized ByteBuffer getCameraImage() {
        if (cameraImage != null) {
            cameraImage.rewind();
        }
        return cameraImage;
    }

    public Integer getCameraSensorOrientation() {
        return cameraSensorOrientation;
    }

    public int getCameraTexture() {
        return cameraTexture;
    }

    public double getExposure() {
        // Without a wrapper this and the other metadata getters return 0.
        if (null != nativeImage) {
            return nativeImage.getExposure();
        }
        return 0;
    }

    public float getFrameNumber() {
        return frameNumber;
    }

    public int getHeight() {
        // The image size takes precedence, and the texture size is used only while imageHeight is
        // 0, for example on a recycled frame that was then given only setTexture.
        return imageHeight == 0 ? textureHeight : imageHeight;
    }

    public double getHorizontalFieldOfView() {
        if (null != nativeImage) {
            return nativeImage.getHorizontalFieldOfView();
        }
        return 0;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public Size getImageSize() {
        return new Size(imageWidth, imageHeight);
    }

    public int getImageType() {
        return cameraImageType;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public IMUSource getImuSource() {
        return imuSource;
    }

    public int getIso() {
        if (null != nativeImage) {
            return nativeImage.getIso();
        }
        return 0;
    }

    public Object getMotionManager() {
        return motionManager;
    }

    public ARAndroidImageSource getNativeImage() {
        return nativeImage;
    }

    public Integer getOrientation() {
        return orientation;
    }

    @Nullable
    public Pair<android.util.Size, ByteBuffer> getRGBAImage(int requestedWidth, int requestedHeight, int requestedUprightMode) {
        // The buffer is sized from the requested dimensions, while mapSize gives the size reported
        // for the upright mode. That size replaces imageWidth/imageHeight, and the RGBA result
        // replaces cameraImage, so later getYUVImage calls convert from it.
        if (null == nativeImage) {
            throw new IllegalStateException("No native object wrapped");
        }
        final ByteBuffer dst = ByteBuffer.allocateDirect(requestedWidth * requestedHeight * 4);
        final Size resultSize = nativeImage.mapSize(new Size(requestedWidth, requestedHeight), requestedUprightMode);
        nativeImage.getBytes(dst, new Size(requestedWidth, requestedHeight), RGBA, requestedUprightMode);
        cameraImage = dst;
        imageWidth = resultSize.getWidth();
        imageHeight = resultSize.getHeight();
        cameraImageType = ImageFormat.FLEX_RGBA_8888;
        return new Pair<>(resultSize, cameraImage);
    }

    @Nullable
    public ByteBuffer getRGBAImage() {
        // There are three cases. With a wrapper and no buffer, RGBA bytes are fetched and cached
        // as cameraImage, so a second call returns the same buffer without a native fetch. A YUV
        // buffer is converted into a new RGBA buffer on every call and not cached, and an RGBA
        // buffer is returned as it is.
        ByteBuffer output = ByteBuffer.allocateDirect(getWidth() * getHeight() * 4);
        if (null != nativeImage && cameraImage == null) {
            nativeImage.getBytes(output, new Size(getWidth(), getHeight()), RGBA, UPRIGHT_MODE_INDIFFFERENT);
            cameraImage = output;
            cameraImageType = ImageFormat.FLEX_RGBA_8888;
            return cameraImage;
        }
        if (cameraImageType != ImageFormat.FLEX_RGBA_8888) {
            ColorHelper.convertYUV420SPToRGBA(cameraImage, output,
                    imageWidth, imageHeight);
            return output;
        }
        return cameraImage;
    }

    @Nullable
    public ByteBuffer getRGBAImage(int requestedWidth, int requestedHeight) {
        // Unlike the three-argument form, the requested size is stored as the image size with no
        // mapping.
        if (null == nativeImage) {
            throw new IllegalStateException("No native object wrapped");
        }
        final ByteBuffer dst = ByteBuffer.allocateDirect(requestedWidth * requestedHeight * 4);
        nativeImage.getBytes(dst, new Size(requestedWidth, requestedHeight), RGBA, UPRIGHT_MODE_INDIFFFERENT);
        cameraImage = dst;
        imageWidth = requestedWidth;
        imageHeight = requestedHeight;
        cameraImageType = ImageFormat.FLEX_RGBA_8888;
        return dst;
    }

    public double getRollingShutterSkew() {
        if (null != nativeImage) {
            return nativeImage.getRollingShutterSkew();
        }
        return 0.0f;
    }

    public int getTexture(int type, int index) {
        // type and index are passed as the width and height of the Size handed to the wrapper, and
        // 0 is returned when there is no wrapper.
        if (null != nativeImage) {
            return nativeImage.getTexture(new Size(type, index), RGBA, UPRIGHT_MODE_INDIFFFERENT);
        }
        return 0;
    }

    @Nullable
    public Pair<android.util.Size, Integer> getTexture(int type, int index, int uprightMode) {
        if (null != nativeImage) {
            final Size resultSize = nativeImage.mapSize(new Size(type, index), uprightMode);
            final int resultTextureId = nativeImage.getTexture(new Size(type, index), RGBA, uprightMode);
            return new Pair<>(resultSize, resultTextureId);
        }
        return null;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    public Size getTextureSize() {
        return new Size(textureWidth, textureHeight);
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public long getTimestamp() {
        // A value of 0 or -1 counts as unset, so the wrapper's timestamp is fetched and stored.
        // With no wrapper the unset value is returned, so a recycled frame reports -1.
        if (timestampNS == 0L || timestampNS == -1L) {
            if (nativeImage != null) {
                timestampNS = nativeImage.getTimestamp();
            }
        }
        return timestampNS;
    }

    public int getWidth() {
        return imageWidth == 0 ? textureWidth : imageWidth;
    }

    @Nullable
    public ByteBuffer getYUVImage() {
        //not regenerate yuv if we already have it.
        if (null != cameraImage && cameraImageType != ImageFormat.YUV_420_888) {
            ByteBuffer output = ByteBuffer.allocateDirect(FyuseCameraFrame.getEstimatedSize(getWidth(), getHeight()));
            ColorHelper.convertRGBAToYUV420SP(cameraImage, output, imageWidth, imageHeight);
            return output;
        }
        return cameraImage;
    }

    public boolean hasImage() {
        return cameraImage != null;
    }

    public boolean isOesTexture() {
        return oesTexture;
    }

    @Override
    public void notifyAllReferencesReleased() {
        recycleInternal();
        FrameObjectPool.getInstance().recycle(this);
    }

    /**
     * Deletes the wrapper and resets metadata, but keeps cameraImage and generatedTexture for
     * reuse. The texture size survives only when cameraTexture equals generatedTexture: with both
     * at 5 it is kept, while a cameraTexture of 7 clears it.
     */
    protected void recycleInternal() {
        if (null != nativeImage) {
            nativeImage.releaseCachedResources();
            nativeImage.delete();
            nativeImage = null;
        }
        cameraId = null;

        motionManager = null;
        imageWidth = 0;
        imageHeight = 0;

        orientation = Surface.ROTATION_90;
        cameraSensorOrientation = Surface.ROTATION_90;

        if (generatedTexture != cameraTexture) {
            textureWidth = 0;
            textureHeight = 0;
        }

        cameraTexture = 0;
        timestampNS = -1L;
        backcamera = true;
    }

    public void release() {
        // Ends the latency sample started in retain, keyed by timestamp, when the config flag is
        // on; the flag defaults to false. A missing wrapper is logged, not thrown.
        if (FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false)) {
            LatencyTracker.forName("CameraFrame")
                    .endSample(getTimestamp());
        }

        //do release
        if (null == nativeImage) {
            DLog.e("FyuseCameraFrame", "cannot release a null nativeImage");
        } else {
            nativeImage.release();
        }
    }

    /**
     * Meant for a frame taken from the pool but never given an image. With no wrapper there is no
     * count to reach zero, so the frame is cleared and recycled directly; a wrapped frame throws
     * here and must go through release.
     */
    public void releaseUnused() {
        if (null != nativeImage) {
            throw new IllegalStateException("cannot release `unused` a non null nativeImage");
        }
        recycleInternal();
        FrameObjectPool.getInstance().recycle(this);
    }

    //retain count + 1
    public void retain() {
        // The latency sample starts before the null check, so it is recorded even when retain then
        // throws.
        if (FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false)) {
            LatencyTracker.forName("CameraFrame")
                    .startSample(getTimestamp());
        }
        if (null == nativeImage) {
            throw new IllegalStateException("cannot retain a null nativeImage");
        }
        nativeImage.retain();
    }

    public void setBackcamera(boolean backcamera) {
        this.backcamera = backcamera;
    }

    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
    }

    public void setCameraSensorOrientation(Integer cameraSensorOrientation) {
        this.cameraSensorOrientation = cameraSensorOrientation;
    }

    /**
     * Metadata set through these setters lives in the current wrapper only and is not passed to
     * the wrapper that the next setter builds.
     */
    public void setExposure(double exposure) {
        if (null != nativeImage) {
            nativeImage.setExposure(exposure);
        }
    }

    public void setFrameNumber(float frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void setHorizontalFieldOfView(double horizontalFieldOfView) {
        if (null != nativeImage) {
            nativeImage.setHorizontalFieldOfView(horizontalFieldOfView);
        }
    }

    public void setImage(long timestampNS, Image image) {
        //change image dimension if changed
        imageWidth = image.getWidth();
        imageHeight = image.getHeight();

        //check if backing buffer is big enough, reuse if possible
        final int capacity = imageWidth * imageHeight * 3 / 2;
        // For example, 1280x720 needs 1382400 bytes. A larger buffer from an earlier frame is
        // reused, with its limit cut to that size.
        if (cameraImage == null || cameraImage.capacity() < capacity) {
            cameraImage = ByteBuffer.allocateDirect(capacity);
        }
        cameraImage.rewind();
        cameraImage.limit(capacity);

        //convert data from planes into single backing buffer
        ColorHelper.toNV12(image, cameraImage);
        cameraImageType = ImageFormat.YUV_420_888;

        this.timestampNS = timestampNS;

        rotateCameraImage();

        //wrap native image
        final ARAndroidImageSource oldImage = this.nativeImage;
        final ByteBuffer theImage = this.cameraImage;
        this.nativeImage = new ARAndroidImageSource(
                this,
                timestampNS,
                theImage,
                ImageFormat.YUV_420_888,
                imageWidth,
                imageHeight,
                getOrientation()
        );

        if (null != oldImage) {
            oldImage.delete();
        }
    }

    public void setImage(long timestampNs, ByteBuffer theImage, int width, int height) {
        // Takes RGBA input and stores it converted to YUV in the frame's own buffer. theImage
        // itself is not kept.
        imageWidth = width;
        imageHeight = height;
        this.timestampNS = timestampNs;

        //check if backing buffer is big enough, reuse if possible
        final int capacity = imageWidth * imageHeight * 3 / 2;
        if (cameraImage == null || cameraImage.capacity() < capacity) {
            this.cameraImage = ByteBuffer.allocateDirect(capacity);
        }
        cameraImage.limit(capacity);

        //convert the RGBA input into the YUV backing buffer
        ColorHelper.convertRGBAToYUV420SP(theImage, cameraImage, width, height);
        cameraImageType = ImageFormat.YUV_420_888;
        rotateCameraImage();
        //wrap native image
        final ARAndroidImageSource oldImage = this.nativeImage;
        final ByteBuffer image = this.cameraImage;
        this.nativeImage = new ARAndroidImageSource(
                this,
                timestampNs,
                image,
                ImageFormat.YUV_420_888,
                imageWidth,
                imageHeight,
                getOrientation()
        );

        if (null != oldImage) {
            oldImage.delete();
        }
    }

    public void setImageAndTexture(long timestampNs
            , Image cameraImageFrame, int cameraTexture, int textureWidth, int textureHeight, boolean oesTexture) {
        // Fills the buffer from the Image and wraps it together with the caller's texture. The
        // texture fields are stored between the two wrapper constructions, the second wrapper is
        // the one kept, and the first and the previous wrapper are deleted at the end.
        imageWidth = cameraImageFrame.getWidth();
        imageHeight = cameraImageFrame.getHeight();

        //check if backing buffer is big enough, reuse if possible
        final int capacity = imageWidth * imageHeight * 3 / 2;
        if (cameraImage == null || cameraImage.capacity() < capacity) {
            cameraImage = ByteBuffer.allocateDirect(capacity);
        }
        // Unlike setImage, the buffer is not rotated here. It is rewound so toNV12 writes one
        // frame from position 0.
        cameraImage.rewind();
        cameraImage.limit(capacity);

        //convert data from planes into single backing buffer
        ColorHelper.toNV12(cameraImageFrame, cameraImage);
        cameraImageType = ImageFormat.YUV_420_888;

        //wrap native image
        final ARAndroidImageSource oldImage = this.nativeImage;
        final ByteBuffer theImage = this.cameraImage;
        final ARAndroidImageSource firstImage = this.nativeImage = new ARAndroidImageSource(
                this,
                timestampNs,
                cameraTexture,
                oesTexture,
                textureWidth,
                textureHeight,
                ImageFormat.YUV_420_888,
                theImage,
                ImageFormat.YUV_420_888,
                imageWidth,
                imageHeight,
                getOrientation()
        );

        this.cameraTexture = cameraTexture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.timestampNS = timestampNs;
        this.oesTexture = oesTexture;

        //wrap native image
        final ARAndroidImageSource anotherNativeImage = new ARAndroidImageSource(
                this,
                timestampNs, cameraTexture, oesTexture, textureWidth, textureHeight,
                ImageFormat.YUV_420_888, theImage, ImageFormat.YUV_420_888,
                imageWidth, imageHeight,
                getOrientation()
        );
        this.nativeImage = anotherNativeImage;
        firstImage.delete();
        if (null != oldImage) {
            oldImage.delete();
        }
    }

    public synchronized void setImageAndTexture(long timestampNs
            , ByteBuffer theImage, int width, int height, int texture, int textureWidth, int textureHeight, boolean oesTexture) {
        // Unlike the Image form, theImage is stored as cameraImage by reference and marked RGBA.
        // Later writes to it therefore show through getCameraImage and the conversions.
        imageWidth = width;
        imageHeight = height;
        cameraTexture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.timestampNS = timestampNs;
        this.oesTexture = oesTexture;

        //wrap native image
        final ARAndroidImageSource anotherNativeImage = new ARAndroidImageSource(
                this,
                timestampNs, texture, oesTexture, textureWidth, textureHeight,
                ImageFormat.YUV_420_888, theImage, ImageFormat.FLEX_RGBA_8888,
                width, height,
                getOrientation()
        );
        // The new wrapper is built before the old one is deleted.
        if (null != nativeImage) {
            nativeImage.delete();
        }
        nativeImage = anotherNativeImage;

        this.cameraImage = theImage;
        this.cameraImageType = ImageFormat.FLEX_RGBA_8888;
    }

    public void setIso(int iso) {
        if (null != nativeImage) {
            nativeImage.setIso(iso);
        }
    }

    public void setMotionManager(Object motionManager) {
        this.motionManager = motionManager;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    public void setRollingShutterSkew(double rollingShutterSkew) {
        if (null != nativeImage) {
            nativeImage.setRollingShutterSkew(rollingShutterSkew);
        }
    }

    public synchronized void setTexture(long timestampNs, int texture
            , int textureWidth, int textureHeight, boolean oesTexture) {
        // Texture-only frame. cameraImage is dropped, so getRGBAImage and cloneYuv fetch from the
        // wrapper and getYUVImage returns null. imageWidth is not reset, so getWidth keeps the
        // last image size unless the frame was recycled.
        this.cameraTexture = texture;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
        this.timestampNS = timestampNs;
        this.oesTexture = oesTexture;

        //wrap native image
        final ARAndroidImageSource anotherNativeImage = new ARAndroidImageSource(
                this,
                timestampNs, cameraTexture, oesTexture, textureWidth, textureHeight,
                ImageFormat.YUV_420_888,
                getOrientation());
        if (null != nativeImage) {
            nativeImage.delete();
        }
        nativeImage = anotherNativeImage;
        cameraImage = null;
    }
}
