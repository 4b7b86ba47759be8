package com.beltevik.sdk.common.ext.util;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.beltevik.sdk.common.ext.internal.Constants;
import com.beltevik.sdk.common.ext.internal.FyuseFileHelper;
import com.beltevik.sdk.common.ext.internal.LocalDataManager;
import com.beltevik.sdk.common.ext.util.exif.ExifInterface;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseContainerType;
import beltevik.vislib.FyuseContainerHelper;

import java.io.File;
import java.io.IOException;

import proguard.KeepPublic;

/** Public helpers for fyuse files. */
@KeepPublic
public class FyuseUtils {

    /** Whether the file is a fyuse container or a fyuse folder. */
    public static boolean isFyuseFile(@Nullable File file) {
        return FyuseFileHelper.isFyuseFile(file);
    }

    /** The thumbnail of a fyuse folder or container, or the image of any other file; null when it has none. */
    @Nullable
    public static Bitmap getThumbnail(@Nullable File file) {
        if (file == null || !file.exists()) return null;
        if (file.isDirectory()) {
            final File thumb = new File(file, Constants.THUMBNAIL_FILE_NAME);
            return thumb.exists() ? BitmapFactoryInstrumentation.decodeFile(thumb.getAbsolutePath()) : null;
        }
        if (!isFyuseFile(file)) return BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath());
        final File dir = FileUtils.createTempDir("thumb");
        try {
            if (!dir.mkdirs() || !FyuseContainerHelper.decompose(file.getAbsolutePath(), dir.getAbsolutePath())) {
                return null;
            }
            return getThumbnail(dir);
        } finally {
            FileUtils.deleteRecursively(dir);
        }
    }

    /** Whether the fyuse has been processed (its container is a processed one). */
    public static boolean isFyuseProcessed(@Nullable File file) {
        return isFyuseFile(file) && new LocalDataManager(file).getBundle().getContainerType() == FyuseContainerType.PROCESSED;
    }

    /** The preview of a processed fyuse (its thumbnail, made from the stabilized frames), else null. */
    @Nullable
    public static Bitmap getRectifiedPreview(@Nullable File file) {
        return isFyuseProcessed(file) ? getThumbnail(file) : null;
    }

    /** The EXIF data of an image file, or null when it has none that can be read. */
    @Nullable
    public static ExifInterface readExifData(@Nullable File file) {
        if (file == null || !file.isFile()) return null;
        try {
            return new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            return null;
        }
    }

    /** The recording mode stored in a fyuse's metadata, or null when the fyuse has no metadata. */
    @Nullable
    public static String getFyuseRecordingMode(File file) {
        final Fyuse fyuse = new LocalDataManager(file).getBundle().getFyuse();
        return fyuse == null ? null : fyuse.getRecordingMode();
    }
}
