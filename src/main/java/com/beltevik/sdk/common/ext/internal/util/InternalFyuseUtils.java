/*
 * Static helpers for stored capture files: decoding frames, rotating and scaling bitmaps, and
 * reading or writing an id tag at the end of a file. Frame decoding in decodeFrame,
 * decodeFromStream and saveFrames follows the same path. It reads a 64-byte header, asks
 * DecompressionService for the image size, type and stream length, maps that many bytes from the
 * header's start, decompresses into a PDQImage and converts it to an ARGB_8888 bitmap. The file
 * tail has the layout [data][17-char '#'-padded id][magic], which getFyuseId and writeFyuseId
 * locate through readFyuseMagic. setThumbnailAt ties these together: it picks a frame, decodes and
 * rotates it with loadFrameBitmap, filters it, and stores it as the thumbnail.
 */
package com.beltevik.sdk.common.ext.internal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.filter.chain.FilterChainParser;
import com.beltevik.sdk.common.ext.filter.generator.BitmapFilterGenerator;
import com.beltevik.sdk.common.ext.internal.Constants;
import com.beltevik.sdk.common.ext.internal.FyuseDataManager;
import com.beltevik.sdk.common.ext.internal.FyuseDataSource;
import com.beltevik.sdk.common.ext.internal.LocalDataManager;
import com.beltevik.sdk.common.ext.util.FyuseUtils;
import com.beltevik.sdk.common.ext.util.exif.ExifInterface;
import com.beltevik.sdk.common.filter.ImageFilter;
import com.beltevik.sdk.common.internal.DataSource2;
import com.beltevik.sdk.common.internal.coroutines.FileUtils;
import com.beltevik.sdk.common.internal.coroutines.UdiUtil;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import beltevik.vislib.Fyuse;
import beltevik.vislib.FyuseContainerHelper;
import beltevik.vislib.FyuseContainerType;
import beltevik.vislib.FyuseDataBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.DecompressionService;
import org.mtnwrw.pdqimg.PDQImage;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@Instrumented
public class InternalFyuseUtils {

    private static final String LOG_TAG = "InternalFyuseUtils";
    private static final String FYUSE_V3_MAGIC = "#FYUSEv3";
    private static final String FYUSE_MAGIC = "#FYUSE";
    /**
     * Fixed width of the id tag written before the magic; shorter ids are left-padded with '#' to
     * fill it.
     */
    private static final int TAG_LENGTH = 17;
    /**
     * Target length, in pixels, of the shorter side when scaleToMaxSize shrinks a bitmap.
     */
    private static final int MAX_THUMBNAIL_SIZE = 1080;
    /**
     * Bytes read from the start of each compressed frame so that
     * DecompressionService.getImageInformation can report its dimensions, type and stream size.
     */
    private static final int HEADER_SIZE = 64;

    /**
     * This is a helper method to scale down bitmap
     */
    public static Bitmap scaleToMaxSize(Bitmap bitmap) {
        // The scale factor is the shorter side divided by 1080, so the shorter side lands on 1080
        // and the aspect ratio is kept. For example, 4000x3000 gives 3000/1080 ≈ 2.78 and a
        // 1440x1080 result. If either side is 1080 or less, the same bitmap is returned unchanged.
        // The input is not recycled when a scaled copy is made.
        float scaler;
        int tWidth = bitmap.getWidth();
        int tHeight = bitmap.getHeight();
        if (tWidth > MAX_THUMBNAIL_SIZE && tHeight > MAX_THUMBNAIL_SIZE) {
            scaler = (tWidth > tHeight) ? (float) tHeight : (float) tWidth;
            scaler /= MAX_THUMBNAIL_SIZE;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(tWidth / scaler), Math.round(tHeight / scaler), false);
        }
        return bitmap;
    }

    @Nullable
    public static Bitmap rotateByGravity(Bitmap bitmap, Fyuse fyuse) {
        // When the horizontal gravity component dominates, the result is 180 for positive X and 0
        // otherwise. When vertical gravity dominates, it is -90 if the capture is flipped and 90
        // if not. A rotation of 0 returns the input itself; otherwise the input is recycled, so
        // callers must only use the returned bitmap.
        if(bitmap == null) return null;
        Matrix matrix = new Matrix();
        int rotation;
        float gravityX = fyuse.getGravityX();
        float gravityY = fyuse.getGravityY();
        boolean flipBit = fyuse.isFlipped();

        if (Math.abs(gravityX) > Math.abs(gravityY)) {
            rotation = gravityX > 0 ? 180 : 0;
        } else {
            rotation = flipBit ? -90 : 90;
        }
        if (rotation != 0) {
            matrix.postRotate(rotation);
            final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return result;
        } else {
            return bitmap;
        }
    }

    @Nullable
    public static Bitmap loadBitmap(@NonNull File file) throws IOException {
        // Reads the file's bundle metadata first, because loadFrameBitmap needs the container type
        // and thumbnail index from it.
        LocalDataManager manager = new LocalDataManager(file);
        FyuseDataBundle bundle = manager.getBundle();
        return loadFrameBitmap(file, bundle);
    }

    @Nullable
    private static Bitmap decodeFrame(File file, FyuseDataBundle bundle) throws IOException {
        // Only RECORDED, SEQ_FRAME_DROPPED, PROCESSED and SEQ_STABILIZED are mapped here. Any
        // other container type leaves both flags false, and the method returns null.
        boolean success = false;
        boolean useFrameLocation = false;
        boolean isStabilized = false;
        final FyuseContainerType containerType = bundle.getContainerType();
        if (containerType == FyuseContainerType.RECORDED ||
                containerType == FyuseContainerType.SEQ_FRAME_DROPPED) {
            useFrameLocation = false;
            isStabilized = true;
        } else if (containerType == FyuseContainerType.PROCESSED) {
            useFrameLocation = true;
            isStabilized = false;
        } else if (containerType == FyuseContainerType.SEQ_STABILIZED) {
            useFrameLocation = true;
            isStabilized = true;
        }
        DataSource2 file1 = new FyuseDataSource(file, bundle);

        // RECORDED and SEQ_FRAME_DROPPED never set useFrameLocation, so they never open the source
        // and always fall through to return null.
        if (useFrameLocation) {
            // For SEQ_STABILIZED, the frames are read from a cached file in the cache directory's
            // fyuse/frames/ whose name starts with the id taken from the udi, skipping ".key"
            // files. The first match found by listFiles is used. Without a match, the
            // bundle-backed FyuseDataSource stays in use.
            if (isStabilized) {
                String fyuseId = UdiUtil.getThirdPart(bundle.getFyuse().getUdi());
                final File stabilizer = new File(FyuseSDK.getContext().getCacheDir().getAbsolutePath(), "fyuse/frames/");
                if (stabilizer.isDirectory()) {
                    for (File item : stabilizer.listFiles()) {
                        if (item.getName().startsWith(fyuseId) && !item.getName().endsWith(".key")) {
                            file1 = new DataSource2(item);
                            break;
                        }
                    }
                }
            }
            success = file1.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE);
        }
        if (success) {
            byte[] headerBuffer = new byte[HEADER_SIZE];
            // A negative thumbnail index is clamped to frame 0.
            FileInputStream fileInputStream = file1.openStream(Math.max(0, bundle.getFyuse().getThumbnailIndex()));
            try (final FileChannel channel = fileInputStream.getChannel()) {
                // The position is taken before the header is read, so the mapped region starts at
                // the header. StreamSize is then counted from that point.
                final long position = channel.position();
                if (fileInputStream.read(headerBuffer) < HEADER_SIZE) {
                    return null;
                }
                final DecompressionService.ImageInformation info = DecompressionService.getImageInformation(headerBuffer);
                final ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, info.StreamSize);
                final PDQImage image = new PDQImage(info.Width, info.Height, info.ImageType);
                try {
                    final Bitmap result = Bitmap.createBitmap(info.Width, info.Height, Bitmap.Config.ARGB_8888);
                    // Transferring the data from buffer to image for final call to decompress pdq.
                    DecompressionService.decompressImage(buffer, image);
                    // NV21 frames get their U and V planes swapped before conversion and swapped
                    // back afterwards, leaving the PDQImage in its decoded order when it is
                    // closed.
                    if (image.getFormat() == ImageFormat.NV21) {
                        image.swapUVChannels(false);
                    }
                    ConversionService.convertPDQImageToBitmap(image, result, false, false);
                    if (image.getFormat() == ImageFormat.NV21) {
                        image.swapUVChannels(false);
                    }
                    return result;
                } finally {
                    buffer.clear();
                    image.close();
                }
            } catch (IOException | DecompressionService.DecompressError | ConversionService.ConversionError e) {
                e.printStackTrace();
                DLog.w(LOG_TAG, "Could not retrieve the bitmap: " + e.getMessage());

            }
        }
        return null;
    }

    /**
     * Decodes the image file and rotates it according to its EXIF orientation.
     *
     * @param backwards if true, the bitmap is returned without rotation.
     * @param flipped   inverts how the EXIF orientation is interpreted.
     */
    @Nullable
    public static Bitmap loadRotatedBitmap(@NonNull File file, boolean backwards, boolean flipped) {

        // A bounds-only decode gets the width without allocating pixels. Images at least as wide
        // as Constants.HD_SIZE.height are then decoded at a quarter of each dimension in RGB_565
        // to cut memory.
        final BitmapFactory.Options optionsOrig = new BitmapFactory.Options();
        optionsOrig.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), optionsOrig);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (optionsOrig.outWidth >= Constants.HD_SIZE.height) {
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), options);
        // If the file cannot be decoded as an image, FyuseUtils.getThumbnail(file) is tried
        // instead.
        if (bitmap == null) {
            // check if a thumbnail already exists
            bitmap = FyuseUtils.getThumbnail(file);
        }

        if (bitmap == null) {
            return null;
        }

        if (!backwards) {
            try {
                final ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
                Matrix matrix = new Matrix();
                // A missing Orientation tag yields -1. Unflipped, only orientation 6 rotates, by
                // 90. Flipped, every value except 6 rotates: 1 by -90 and the rest, such as 3, by
                // 90, while 6 is left unrotated.
                int angle = exifInterface.getAttributeInt("Orientation", -1);
                if (!flipped && angle == 6 || flipped && angle != 6) {
                    if (flipped && angle == 1) {
                        matrix.postRotate(-90);
                    } else {
                        matrix.postRotate(90);
                    }
                }
                // With an identity matrix createBitmap may hand back the same instance, so the
                // source is recycled only when a new bitmap was made.
                final Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (bitmap1 != bitmap) {
                    bitmap.recycle();
                }
                return bitmap1;
            } catch (Exception e) {
                DLog.e(LOG_TAG, "Failed reading Exif from " + file);
                return bitmap;
            }
        }
        return bitmap;
    }

    @Nullable
    public static Bitmap decodeFromStream(FileInputStream stream, Fyuse fyuse) throws Exception {
        // Decodes one frame from the stream's current position, using the same header, map and
        // convert steps as decodeFrame. The try-with-resources closes the channel when done.
        // Unlike decodeFrame, errors propagate to the caller, and the result is rotated by
        // gravity, which recycles the intermediate bitmap.
        try (final FileChannel channel = stream.getChannel()) {
            final long position = channel.position();
            byte[] headerBuffer = new byte[HEADER_SIZE];
            if (stream.read(headerBuffer) < headerBuffer.length) {
                return null;
            }
            final DecompressionService.ImageInformation info = DecompressionService.getImageInformation(headerBuffer);
            final ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, info.StreamSize);
            final PDQImage image = new PDQImage(info.Width, info.Height, info.ImageType);
            try {
                final Bitmap result = Bitmap.createBitmap(info.Width, info.Height, Bitmap.Config.ARGB_8888);
                // Transferring the data from buffer to image for final call to decompress pdq.
                DecompressionService.decompressImage(buffer, image);
                if (image.getFormat() == ImageFormat.NV21) {
                    image.swapUVChannels(false);
                }
                ConversionService.convertPDQImageToBitmap(image, result, false, false);
                if (image.getFormat() == ImageFormat.NV21) {
                    image.swapUVChannels(false);
                }
                return rotateByGravity(result, fyuse);
            } finally {
                buffer.clear();
                image.close();
            }
        }
    }


    /**
     * Tries the 8-character v3 magic at the very end first. If that does not match, it rereads the
     * last 6 bytes for the older magic. The empty string means neither was found, and callers then
     * treat the end of the file as the start of the tags.
     */
    private static String readFyuseMagic(RandomAccessFile inputStream) throws IOException {

        String fyuseMagic = readTail(inputStream, FYUSE_V3_MAGIC.length());

        if (FYUSE_V3_MAGIC.equals(fyuseMagic)) {
            return fyuseMagic;
        }

        if (!FYUSE_MAGIC.equals(fyuseMagic)) {
            fyuseMagic = readTail(inputStream, FYUSE_MAGIC.length());
        }

        if (!FYUSE_MAGIC.equals(fyuseMagic)) {
            fyuseMagic = "";
        }

        return fyuseMagic;
    }

    private static String readTail(RandomAccessFile inputStream, int tailSize) throws IOException {
        // The file length is cast to int, so the offset arithmetic assumes files below 2 GB.
        return readStringAt(inputStream, (int) (inputStream.length() - tailSize), tailSize);
    }

    private static String readStringAt(RandomAccessFile inputStream, int startPos, int len) throws IOException {
        // A negative offset or a range running past the end of the file gives an empty string,
        // which the id helpers read as "no tag".
        if (startPos < 0 || inputStream.length() < startPos + len) {
            DLog.e(LOG_TAG, "A negative offset, or a file length shorter than the targeted read in range, is not allowed");
            return "";
        } else {
            byte[] bytes = new byte[len];
            inputStream.seek(startPos);
            inputStream.readFully(bytes, 0, len);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns null only for a null fyuse. Otherwise the parser combines the per-capture filter
     * chain and values with the global ones, and each resulting filter is logged.
     */
    public static List<ImageFilter> loadFilters(Fyuse fyuse, FilterChainParser filterChainParser) {
        if (fyuse == null) {
            return null;
        }

        // Read filter settings.
        List<ImageFilter> filters = filterChainParser.parseFilters(fyuse.getFilterChain(), fyuse.getFilterValues(),
                fyuse.getGlobalFilters(), fyuse.getGlobalFilterValues());
        for (ImageFilter filter : filters) {
            DLog.d(LOG_TAG, "Load filter: " + filter.getName() + ": " + filter.getValue());
        }

        return filters;
    }

    /**
     * Sets the frame at n% duration of the stream as thumbnail for the recording file
     *
     * @param frameAtPercentDuration value between 0.0 and 1.0
     */
    public static void setThumbnailAt(final File recordingLocation, double frameAtPercentDuration) {

        // Files that FyuseUtils does not recognise are ignored without error. Any failure inside
        // is logged and swallowed.
        if (FyuseUtils.isFyuseFile(recordingLocation)) {

            try (final FyuseDataManager dataManager = new FyuseDataManager(recordingLocation)) {
                final FyuseDataBundle dataBundle = dataManager.getBundle();
                final Fyuse fyuse = dataBundle.getFyuse();

                // The frame is start + fraction × (end − start), truncated toward zero, then
                // clamped to [start, end]. For example, start 10 and end 110 give frame 35 at
                // 0.25, while 1.5 gives 160, which is clamped to 110.
                final int frame = (int) (fyuse.getStartFrame() + frameAtPercentDuration * (((double) (fyuse.getEndFrame() - fyuse.getStartFrame()))));
                final int setframe;
                if (frame < fyuse.getStartFrame()) {
                    setframe = fyuse.getStartFrame();
                } else if (frame > fyuse.getEndFrame()) {
                    setframe = fyuse.getEndFrame();
                } else {
                    setframe = frame;
                }

                fyuse.setThumbnailIndex(setframe);
                // The updated index is handed to the manager before the frame is decoded; the
                // thumbnail bitmap is then decoded, rotated and filtered, and passed to
                // updateThumbnail with the same fyuse.
                dataManager.beginUpdate();
                dataManager.updateFyuse(fyuse);

                final Bitmap bitmap = loadFrameBitmap(recordingLocation, dataBundle);
                final List<ImageFilter> filters = loadFilters(fyuse, new FilterChainParser());
                final Bitmap filteredBitmap = new BitmapFilterGenerator().apply(bitmap, filters);
                dataManager.updateThumbnail(filteredBitmap, fyuse);
            } catch (Exception e) {
                DLog.w(LOG_TAG, "Failed to set the Thumbnail");
            }
        }
    }

    public static void saveFrames(File outputFile, final File frameLocation) {

        // The output directory is created if needed; a failed mkdirs only shows up later as
        // per-frame write errors.
        if (!frameLocation.exists()) {
            // ignore the return value
            frameLocation.mkdirs();
        }

        try (final FyuseDataManager dataManager = new FyuseDataManager(outputFile)) {
            final FyuseDataBundle dataBundle = dataManager.getBundle();
            final Fyuse fyuse = dataBundle.getFyuse();

            final FyuseDataSource file = new FyuseDataSource(outputFile, dataBundle);
            byte[] headerBuffer = new byte[HEADER_SIZE];
            if (!file.open(DataSource2.AccessMode.READ_ONLY, DataSource2.LockMode.NONE)) {
                return;
            }
            int i = fyuse.getStartFrame();
            // The loop is exclusive of this bound, which is the larger of the end frame and
            // frameCount − 1. For example, start 0, end 99 and frameCount 120 save frames 0
            // through 118.
            int frameCount = Math.max(fyuse.getEndFrame(), fyuse.getFrameCount() - 1);
            while (i < frameCount) {
                FileInputStream fileInputStream = file.openStream(i);
                try (final FileChannel channel = fileInputStream.getChannel()) {
                    final long position = channel.position();
                    // Frames whose header cannot be read in full are skipped without an image
                    // being written.
                    if (fileInputStream.read(headerBuffer) >= headerBuffer.length) {
                        final DecompressionService.ImageInformation info = DecompressionService.getImageInformation(headerBuffer);
                        final ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, position, info.StreamSize);
                        final PDQImage image = new PDQImage(info.Width, info.Height, info.ImageType);
                        try {
                            final Bitmap result = Bitmap.createBitmap(info.Width, info.Height, Bitmap.Config.ARGB_8888);
                            // Transferring the data from buffer to image for final call to decompress pdq.
                            DecompressionService.decompressImage(buffer, image);
                            if (image.getFormat() == ImageFormat.NV21) {
                                image.swapUVChannels(false);
                            }
                            ConversionService.convertPDQImageToBitmap(image, result, false, false);
                            if (image.getFormat() == ImageFormat.NV21) {
                                image.swapUVChannels(false);
                            }

                            // Each frame goes to "<index>.jpg" in the directory at JPEG quality
                            // 100, replacing any file of that name.
                            String filepath = frameLocation + File.separator + i + ".jpg";
                            try (FileOutputStream out = new FileOutputStream(filepath)) {
                                result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                            }

                        } finally {
                            buffer.clear();
                            image.close();
                        }
                    }
                } catch (IOException | DecompressionService.DecompressError e) {

                    DLog.d(LOG_TAG, "saveFramesToLocation failed", e);
                }
                i++;
            }

        } catch (Exception e) {
            DLog.w(LOG_TAG, "Could not save frames to location");
        }
    }

    public static boolean writeFyuseId(File fyuse, String fyuseId) {
        final File fyuseFile = FileUtils.resolveFyuseFile(fyuse);
        boolean result = false;

        if (fyuseFile.exists() && !fyuseFile.isDirectory()) {

            // Writes the id into the 17 bytes just before the magic. With no magic found, the tag
            // position is the end of the file.
            try (final RandomAccessFile inputStream = new RandomAccessFile(fyuseFile, "rw")) {
                final String fyuseMagic = readFyuseMagic(inputStream);

                final int tagsStart = (int) (inputStream.length() - fyuseMagic.length());
                final int idStart = tagsStart - TAG_LENGTH;
                final String hashSign = readStringAt(inputStream, idStart, 1);
                // "%17s" left-pads with spaces, which all become '#'; for example, "abc123"
                // becomes eleven '#' followed by "abc123". Spaces inside the id are turned into
                // '#' as well.
                final String fyuseTag = String.format("%17s", fyuseId).replace(' ', '#');

                if ("#".equals(hashSign)) {                                         // a hash sign means an id tag is already present
                    if (inputStream.length() < idStart) {
                        DLog.e(LOG_TAG, "The file length can not be shorter than the idStart");
                        return result;
                    }
                    // An existing tag is overwritten in place, so the file length does not change.
                    inputStream.seek(idStart);
                    inputStream.write(fyuseTag.getBytes(StandardCharsets.UTF_8));
                } else {
                    if (inputStream.length() >= tagsStart) {
                        // With no tag present, the file grows by 17 bytes, and the tag plus the
                        // magic are written from where the magic began, moving the magic back to
                        // the end. For a 1000-byte file with the v3 magic, writing starts at 992
                        // and ends at 1017.
                        inputStream.seek(tagsStart);
                        inputStream.setLength(inputStream.length() + TAG_LENGTH);
                        inputStream.write((fyuseTag + fyuseMagic).getBytes(StandardCharsets.UTF_8));
                    } else {
                        DLog.e(LOG_TAG, "The file length can not be shorter than the tagsStart");
                        return result;
                    }
                }
                // True means the tag bytes were written; a missing file, a directory, or any error
                // gives false.
                result = true;
            } catch (Exception e) {
                DLog.w(LOG_TAG, "Setting the fyuseId as tag failed");
            }
        }
        return result;
    }

    /**
     * Returns true as soon as one entry in "objects" has at least two measurements whose last and
     * first "timestamp" differ by more than 2.0; for example, 1.0 and 3.5 differ by 2.5. Null
     * input, a missing or empty array, or a parse error all give false.
     */
    public static boolean hasCarDetections(String json) {
        if (json == null) {
            return false;
        }
        try {
            JSONArray objects = new JSONObject(json).optJSONArray("objects");
            if (objects == null || objects.length() == 0) {
                return false;
            }
            for (int i = 0; i < objects.length(); i++) {
                JSONArray measurements = objects.getJSONObject(i).optJSONArray("measurements");
                if (measurements != null && measurements.length() > 1) {
                    double firstTimestamp = measurements.getJSONObject(0).getDouble("timestamp");
                    // only counts if the measurements span more than 2.0 between first and last timestamp
                    if (measurements.getJSONObject(measurements.length() - 1).getDouble("timestamp") - firstTimestamp > 2.0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            DLog.d(LOG_TAG, "Failed to detect if it has car detections", e);
        }
        return false;
    }

    public static boolean saveFyuseFile(String finalPath, @NonNull File target, FyuseContainerType containerType) {
        // Same as saveFyuseFileWithId with no id given, so the id is taken from the target's
        // existing tag.
        return saveFyuseFileWithId(finalPath, target, containerType, null);
    }


    public static boolean saveFyuseFileWithId(String finalPath, @NonNull File target,
                                              FyuseContainerType containerType, @Nullable String fyuseId) {
        // The id is read from the target before the conversion runs. It is then written back only
        // if the conversion reports success; when no tag was found it is the empty string, which
        // becomes seventeen '#'. The outcome of writeFyuseId does not affect the returned value.
        if (fyuseId == null) {
            fyuseId = getFyuseId(target);
        }

        final boolean result = FyuseContainerHelper.convertContainer(finalPath, target.getAbsolutePath(), containerType);
        if (result) {
            writeFyuseId(target, fyuseId);
        }

        return result;
    }

    @Nullable
    public static Bitmap rotateForDisplay(Bitmap bitmap, Fyuse fyuse) throws FileNotFoundException {
        // Defaults to 90 degrees. When horizontal gravity dominates, positive X gives 180
        // unflipped and 0 flipped, and zero or negative X gives 0 unflipped and 180 flipped. A new
        // bitmap is made without recycling the input, so the caller still owns it.
        if(bitmap == null) {
            return null;
        }

        Matrix matrix = new Matrix();

        int rotation = 90;

        boolean flipBit = fyuse.isFlipped();

        float gravityX = fyuse.getGravityX();
        float gravityY = fyuse.getGravityY();

        if (Math.abs(gravityX) > Math.abs(gravityY)) {
            DLog.d(LOG_TAG, "landscape. gravityX: " + gravityX);
            rotation = gravityX > 0 ? !flipBit ? 180 : 0 : flipBit ? 180 : 0;
        }


        DLog.d(LOG_TAG, "rotation result: " + rotation);
        matrix.postRotate(rotation);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Nullable
    public static Bitmap decodeThumbnail(@NonNull File file) {
        // Same bounds check, quarter-size RGB_565 decode and thumbnail fallback as
        // loadRotatedBitmap, but with no EXIF rotation.
        final BitmapFactory.Options optionsOrig = new BitmapFactory.Options();
        optionsOrig.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), optionsOrig);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (optionsOrig.outWidth >= Constants.HD_SIZE.height) {
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        Bitmap result = BitmapFactoryInstrumentation.decodeFile(file.getAbsolutePath(), options);

        if (result == null) {
            // check if a thumbnail already exists
            result = FyuseUtils.getThumbnail(file);
        }
        return result;
    }

    @Nullable
    public static Bitmap loadFrameBitmap(File file, FyuseDataBundle bundle) throws IOException {
        // A null from decodeFrame passes through rotateForDisplay as null.
        final Bitmap decoded = decodeFrame(file, bundle);
        return rotateForDisplay(decoded, bundle.getFyuse());
    }

    public static String unescapeProperty(String key) {
        Properties props = new Properties();
        try {
            props.load(new StringReader("key=" + key));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return props.getProperty("key");

    }

    public static String getFyuseId(File fyuse) {
        String fyuseId = "";
        final File fyuseFile = FileUtils.resolveFyuseFile(fyuse);
        if (fyuseFile.exists() && !fyuseFile.isDirectory()) {


            // The 17 bytes before the magic count as an id only when they start with '#'. All '#'
            // are then stripped, so "###########abc123" yields "abc123". A missing file, no tag or
            // any error leaves the empty string.
            try (final RandomAccessFile inputStream = new RandomAccessFile(fyuseFile, "rw")) {
                final String fyuseMagic = readFyuseMagic(inputStream);
                final int tagsStart = (int) (inputStream.length() - fyuseMagic.length());
                final int idStart = tagsStart - TAG_LENGTH;
                final String readId = readStringAt(inputStream, idStart, TAG_LENGTH);

                if (readId.startsWith("#")) {
                    fyuseId = readId.replaceAll("#", "");

                }

            } catch (Exception e) {
                e.printStackTrace();
                DLog.w(LOG_TAG, "Setting the fyuseId as tag failed");
            }

        }
        return fyuseId;
    }

    public static String escapeUnicode(String input) {

        char[] buffer = input.toCharArray();
        char[] out = new char[buffer.length * 6];
        int ib = 0;
        int ob = 0;
        while (ib < buffer.length) {
            if ((int) buffer[ib] < 128) {
                out[ob++] = buffer[ib++];
                continue;
            }
            char[] temp = String.format("%04x", (int) buffer[ib++]).toCharArray();
            out[ob++] = '\\';
            out[ob++] = 'u';
            for (char ch : temp) {
                out[ob++] = ch;
            }
        }
        return String.valueOf(Arrays.copyOfRange(out, 0, ob));

    }

}
