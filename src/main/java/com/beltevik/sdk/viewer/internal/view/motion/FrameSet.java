package com.beltevik.sdk.viewer.internal.view.motion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.core.internal.codec.jpeg.BitmapFyuseImage;
import com.beltevik.sdk.viewer.internal.load.model.FyuseData;

import app.codec.core.CacheFile;
import app.codec.core.FyuseImage;
import app.codec.core.ImageCache;

import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.DecompressionService;
import org.mtnwrw.pdqimg.PDQImage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The frames of one FyuseData as the motion policies and the display control see them: the frame
 * range (start..end) and the part of it already loaded (min..max), the directions in which swipes
 * and device motion move through it, and the decoded image of each loaded frame.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FrameSet {
    private static final String TAG = "FrameSet";
    /** The header of a PDQ image, which tells its size and format. */
    private static final int PDQ_HEADER_SIZE = 64;

    private final FyuseData data;
    private int width;
    private int height;

    public FrameSet(@NonNull FyuseData data) {
        this.data = data;
        this.width = data.getMagic().getWidth();
        this.height = data.getMagic().getHeight();
    }

    /** The data the display map is built from. */
    public FyuseData getDisplayMapData() {
        return data;
    }

    public Magic getMetadata() {
        return data.getMagic();
    }

    public String getId() {
        return data.getId();
    }

    public String getFyuseId() {
        return data.getUniqueId();
    }

    /** A fyuse that comes from the cache has been shown before. */
    public boolean isNewFyuse() {
        return !data.isCached();
    }

    public int getStartFrame() {
        return data.getStartFrame();
    }

    public int getEndFrame() {
        return data.getEndFrame();
    }

    public int getFrameCount() {
        return getEndFrame() - getStartFrame() + 1;
    }

    /** The first loaded frame within the frame range. */
    public int getMinFrame() {
        return Math.max(data.getFirstFrameNumber(), getStartFrame());
    }

    /** The last loaded frame within the frame range. */
    public int getMaxFrame() {
        return Math.max(getMinFrame(), Math.min(data.getLastFrameNumber(), getEndFrame()));
    }

    public int getFirstIndex() {
        return getStartFrame();
    }

    public int getLastIndex() {
        return getEndFrame();
    }

    public float getMinPosition() {
        return getMinFrame();
    }

    public float getMaxPosition() {
        return getMaxFrame();
    }

    public boolean isLoopClosed() {
        return data.getMagic().isLoopClosed();
    }

    /** A closed loop runs on from its last frame to its first. */
    public boolean isCyclic() {
        return isLoopClosed();
    }

    /**
     * Keeps a position within the loaded frames; a closed loop wraps around instead, e.g. 10.5 in
     * the frames 0..9 gives 0.5.
     */
    public float clampPosition(float position) {
        float min = getMinFrame();
        float max = getMaxFrame();
        if (isCyclic() && min == getStartFrame() && max == getEndFrame()) {
            float range = max - min + 1;
            float offset = (position - min) % range;
            return min + (offset < 0 ? offset + range : offset);
        }
        return Math.max(min, Math.min(max, position));
    }

    /** The perspective (0..1 over the frame range) of the fyuse's thumbnail frame. */
    public float getDefaultPerspective() {
        int range = getEndFrame() - getStartFrame();
        if (range <= 0) {
            return 0f;
        }
        float perspective = (data.getMagic().getThumbnailIndex() - getStartFrame()) / (float) range;
        return Math.max(0f, Math.min(1f, perspective));
    }

    /** The frame shown before any input: the thumbnail, within the loaded frames. */
    public int getInitialFrame() {
        return Math.max(getMinFrame(), Math.min(getMaxFrame(), data.getMagic().getThumbnailIndex()));
    }

    /**
     * Swipes are projected on this direction after the gravity rotation (a quarter turn more than
     * the fyuse's own rotation), so it is the fyuse's direction turned by a quarter.
     */
    public void getSwipeDirection(float[] direction) {
        Magic magic = data.getMagic();
        direction[0] = -magic.getDirectionY();
        direction[1] = magic.getDirectionX();
    }

    /** Device motion is projected on the same direction as swipes. */
    public void getMotionDirection(float[] direction) {
        getSwipeDirection(direction);
    }

    /**
     * The angle in degrees that turns the frames upright on a display in the given orientation
     * (a Surface.ROTATION_* value), from the gravity of the capture.
     */
    public float getRotationAngle(int orientation) {
        Magic magic = data.getMagic();
        // as rotateByGravity turns a thumbnail: gravity -x is upright, +x half a turn, +y a quarter
        float angle = (float) Math.toDegrees(Math.atan2(magic.getGravityY(), -magic.getGravityX()))
                - 90f * orientation;
        return ((angle % 360f) + 360f) % 360f;
    }

    /** The camera's sensor orientation in degrees. */
    public int getCameraOrientation() {
        return data.getMagic().isFromFrontCamera() ? 270 : 90;
    }

    public boolean isLandscape() {
        return getWidth() > getHeight();
    }

    public boolean isReversed() {
        return !data.getMagic().isForward();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The decoded image of a loaded frame, from the image cache or decoded from its cache file
     * (a PDQ or a JPEG image); null while the frame is not loaded or can't be decoded.
     */
    @Nullable
    public FyuseImage getImage(int frame) {
        CacheFile file = data.getFile(frame);
        if (file == null) {
            return null;
        }
        String key = getId() + "/" + data.getResolution() + "/" + frame;
        FyuseImage image = ImageCache.INSTANCE.get(key);
        if (image != null) {
            return image;
        }
        FileInputStream in = null;
        try {
            in = file.openInputStream();
            Bitmap bitmap = decode(in);
            if (bitmap == null) {
                DLog.error(TAG, "Cannot decode frame " + frame + " of " + getId());
                return null;
            }
            image = new BitmapFyuseImage(bitmap).setLabel(getId());
            ImageCache.INSTANCE.put(key, image);
            return image;
        } catch (IOException | DecompressionService.DecompressError | ConversionService.ConversionError e) {
            DLog.error(TAG, "Cannot read frame " + frame + " of " + getId(), e);
            return null;
        } finally {
            file.consumeStream(in);
        }
    }

    @Nullable
    private static Bitmap decode(FileInputStream in) throws IOException,
            DecompressionService.DecompressError, ConversionService.ConversionError {
        BufferedInputStream stream = new BufferedInputStream(in);
        stream.mark(PDQ_HEADER_SIZE);
        byte[] header = new byte[PDQ_HEADER_SIZE];
        int read = stream.read(header);
        stream.reset();
        DecompressionService.ImageInformation info;
        try {
            info = read == PDQ_HEADER_SIZE ? DecompressionService.getImageInformation(header) : null;
        } catch (DecompressionService.DecompressError notPdq) {
            info = null;
        }
        if (info == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeStream(stream, null, options);
        }
        byte[] bytes = new byte[info.StreamSize];
        new DataInputStream(stream).readFully(bytes);
        PDQImage pdq = new PDQImage(info.Width, info.Height, info.ImageType);
        try {
            DecompressionService.decompressImage(ByteBuffer.wrap(bytes), pdq);
            Bitmap bitmap = Bitmap.createBitmap(info.Width, info.Height, Bitmap.Config.ARGB_8888);
            ConversionService.convertPDQImageToBitmap(pdq, bitmap, false, false);
            return bitmap;
        } finally {
            pdq.close();
        }
    }
}
