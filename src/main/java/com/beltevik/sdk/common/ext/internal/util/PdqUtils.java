package com.beltevik.sdk.common.ext.internal.util;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import app.concurrent.pool.PdqBufferPool;

import com.beltevik.sdk.common.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.DecompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;
import org.mtnwrw.pdqimg.PDQImage;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class PdqUtils {
  private static final String TAG = "PDQUtils";

  /**
   * Read the bytes from the file, decompress the bytes and populate the yuv420spBuffer.
   * @param width  image width
   * @param height image height
   * @param outFile   The file that holds the compressed image
   * @param rgbaForDecompressionReuse Buffer to use for decompression output /
   *                                  conversion input
   * @param yuv420spBuffer            output buffer
   * @return the yuv420spBuffer, or null on error
   */
  public static ByteBuffer loadYuvFromFile(int width, int height, File outFile,
                                           @NonNull ByteBuffer rgbaForDecompressionReuse,
                                           @NonNull ByteBuffer yuv420spBuffer) {
    // We have to use FileInputStream to convert our file to a channel.
    try {
      FileInputStream fis = new FileInputStream(outFile);

      // read file into buffer
      yuv420spBuffer.rewind();
      // The file holds compressed bytes, which are read into the output buffer. It also serves as
      // decompression input, so it must be able to hold the whole file.
      try {
        fis.getChannel().read(yuv420spBuffer);
      } finally {
        fis.close();
      }

      try {
        // Rewind so decompression starts at the first compressed byte. The buffer is overwritten
        // with YUV only after decompression has consumed it.
        yuv420spBuffer.rewind();
        // Uses the same constant that the save methods in this class pass when building their
        // images.
        PDQImage img = new PDQImage(width, height, 35);
        DecompressionService.decompressImage(yuv420spBuffer, img);
        ConversionService.convertPDQImageToRGBA(img, rgbaForDecompressionReuse);

        // Convert the RGBA image back into the YUV420sp output buffer.
        ColorHelper.convertRGBAToYUV420SP(rgbaForDecompressionReuse, yuv420spBuffer, width, height);
        return yuv420spBuffer;

      } catch (DecompressionService.DecompressError e) {
        DLog.error(TAG, "DecompressError", e);
        return null;
      } catch (ConversionService.ConversionError e) {
        DLog.error(TAG, "ConversionError", e);
        return null;
      }
    } catch (IOException ioex) {
      DLog.error(TAG, "IO", ioex);
      return null;
    }
  }

  /**
   * Save YUV Buffer to {@link File} outFile
   * @param yuv420spBuffer input buffer
   * @param width  image width
   * @param height image height
   * @param outFile output file
   * @param img optional image re-use
   * @return PDQImage {@link PDQImage#close() closed}
   */
  public static PDQImage saveCompressedFile(ByteBuffer yuv420spBuffer,
                                            int width, int height, File outFile,
                                            @Nullable PDQImage img) {
    CompressionService.initialize(Runtime.getRuntime().availableProcessors());
    // When no image can be built, nothing is written and null is returned.
    final PDQImage compressedImage = PDQImage.createFromByteBuffer(
        yuv420spBuffer,  // this is the byte buffer with our full-sized YUV bytes
        width, height,
        35, img);  // reuse this PDQImage


    if (compressedImage != null) {
      try {
        // The output is sized at one byte per pixel; for example, 1920 x 1080 gives 2,073,600
        // bytes.
        PDQBuffer output = PdqBufferPool.INSTANCE.acquire(width * height);
        // Opening the stream creates or truncates the file before compression runs, so if
        // compression reports false the file is left empty.
        try (FileOutputStream outStream = new FileOutputStream(outFile)) {
          if (CompressionService.compressPDQImage( compressedImage,
              CompressionService.quality.QUALITY_HIGH,
              output)) {
            outStream.getChannel().write(output.getBuffer());
          }
        } finally {
          // hand the compression buffer back to the pool
          PdqBufferPool.INSTANCE.release(output);
        }

      } catch (IOException | PDQBuffer.PDQBufferError e) {
        // Errors are only logged; the image is still closed below and returned.
        DLog.error(TAG, e.getMessage(), e);
      }
      // Closed whether or not the write succeeded, and handed back closed so the caller can pass
      // it in again as img.
      compressedImage.close();
    }
    return compressedImage;
  }

  /**
   * Save {@link Bitmap} to {@param outFile}
   */
  public static void saveBitmap(Bitmap bm, String outFile) {
    CompressionService.initialize(Runtime.getRuntime().availableProcessors());
    PDQImage image = PDQImage.createFromBitmap(bm, 35, null);
    if (image != null) {
      try {
        // Sized from the bitmap dimensions at one byte per pixel, as in saveCompressedFile.
        PDQBuffer output = PdqBufferPool.INSTANCE.acquire(bm.getWidth() * bm.getHeight());
        try (FileOutputStream outStream = new FileOutputStream(outFile)) {
          if (CompressionService.compressPDQImage( image,
              CompressionService.quality.QUALITY_HIGH,
              output)) {
            outStream.getChannel().write(output.getBuffer());
          }
        } finally {
          // hand the compression buffer back to the pool
          PdqBufferPool.INSTANCE.release(output);
        }

      } catch (IOException | PDQBuffer.PDQBufferError e) {
        DLog.error(TAG, e.getMessage(), e);
      }
      image.close();
    }
  }
}
