/*
 * Converts between NV21-style YUV bytes and Android bitmaps. convertYUV reads a full Y plane
 * followed by interleaved V/U pairs, optionally crops to a region, and decodes each pixel with
 * integer fixed-point math into an RGB_565 bitmap. getNV21 goes the other way: it copies a
 * bitmap's pixels into an ARGB array, fills a freshly sized buffer through encodeYUV420SP, then
 * recycles the source bitmap. No state is shared between calls.
 */
package com.oblato.vinwrapper.direct.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Log

import kotlin.jvm.JvmStatic

class VinImageUtil {

    companion object {
        /**
         * This is the largest 18-bit value; the packing step keeps bits 10 to 17 of each channel,
         * so clamping here keeps every channel within 8 bits.
         */
        private const val kMaxChannelValue: Int = 262143

        @JvmStatic
        fun convertYUV(yuvData: ByteArray, inWidth: Int, inHeight: Int, region: Rect?): Bitmap {
            VinLog.d("DEBUG", "Image: $inWidth, $inHeight")
            // A null region decodes the whole frame.
            val tmpCropRect = region ?: Rect(0, 0, inWidth, inHeight)
            val yuv = yuvData
            val frameSize = inWidth * inHeight

            val out = IntArray(tmpCropRect.width() * tmpCropRect.height())
            for (j in tmpCropRect.top until tmpCropRect.bottom) {
                // Chroma starts after frameSize luma bytes, with one inWidth-byte row for every
                // two luma rows, and left is rounded down to an even column so reading starts on a
                // V/U pair; e.g. j=5, left=3, inWidth=640 gives frameSize+1282.
                var uvp = frameSize + (j shr 1) * inWidth + (tmpCropRect.left and 1.inv())
                var vPixel = 0
                var uPixel = 0

                for (i in tmpCropRect.left until tmpCropRect.right) {
                    //YUV byte to RGB int
                    var y1 = (yuv[j * inWidth + i].toInt() and 0xff) - 16
                    if (y1 < 0) y1 = 0
                    // A V/U pair is consumed on each even column (and on an odd first column) and
                    // reused for the following odd one.
                    if (i and 1 == 0 || i == tmpCropRect.left) {
                        // V comes before U in each pair, as NV21 orders them.
                        vPixel = (yuv[uvp++].toInt() and 0xff) - 128
                        uPixel = (yuv[uvp++].toInt() and 0xff) - 128
                    }
                    val y1192 = 1192 * y1

                    var r = y1192 + 1634 * vPixel
                    var g = y1192 - 833 * vPixel - 400 * uPixel
                    var b = y1192 + 2066 * uPixel

                    when {
                        r < 0 -> r = 0
                        r > kMaxChannelValue -> r = kMaxChannelValue
                    }
                    when {
                        g < 0 -> g = 0
                        g > kMaxChannelValue -> g = kMaxChannelValue
                    }
                    when {
                        b < 0 -> b = 0
                        b > kMaxChannelValue -> b = kMaxChannelValue
                    }
                    // Each shift moves a channel's bits 10 to 17 into its 8-bit slot; e.g.
                    // r=119200 keeps 116 as red, and the top byte sets alpha to opaque.
                    out[((j - tmpCropRect.top) * tmpCropRect.width() + (i - tmpCropRect.left))] = (-0x1000000
                            or (r shl 6 and 0xff0000)
                            or (g shr 2 and 0xff00)
                            or (b shr 10 and 0xff))
                }
            }
            // The ARGB values are converted to RGB_565, so alpha is dropped and color precision is
            // reduced.
            return Bitmap.createBitmap(out, tmpCropRect.width(), tmpCropRect.height(), Bitmap.Config.RGB_565)
        }

        @JvmStatic
        private fun encodeYUV420SP(yuv420sp: ByteArray, argb: IntArray, width: Int, height: Int) {
            val frameSize = width * height
            var yIndex = 0
            var uvIndex = frameSize
            var R: Int
            var G: Int
            var B: Int
            var y: Int
            var u: Int
            var v: Int
            var index = 0
            try {
                for (j in 0 until height) {
                    for (i in 0 until width) {
                        B = argb[index] and 0x000000ff shr 0
                        G = argb[index] and 0x0000ff00 shr 8
                        R = argb[index] and 0x00ff0000 shr 16
                        // well known RGB to YUV algorithm
                        y = ((66 * R + 129 * G + 25 * B + 128) shr 8) + 16
                        u = ((-38 * R - 74 * G + 112 * B + 128) shr 8) + 128
                        v = ((112 * R - 94 * G - 18 * B + 128) shr 8) + 128
                        // NV21 has a plane of Y and interleaved planes of VU
                        // each sampled by a factor of 2
                        // meaning for every 4 Y pixels there are 1 V and 1 U.
                        // Note the sampling is every other
                        // pixel AND every other scanline.
                        // y conversion
                        yuv420sp[yIndex++] = (if (y < 0) 0 else if (y > 255) 255 else y).toByte()
                        // Use NV21 (interleave v and u)
                        if (j % 2 == 0 && index % 2 == 0) {
                            yuv420sp[uvIndex++] = (if (v < 0) 0 else if (v > 255) 255 else v).toByte()
                            yuv420sp[uvIndex++] = (if (u < 0) 0 else if (u > 255) 255 else u).toByte()
                        }
                        index++
                    }
                }
            } catch (e: Exception) {
                VinLog.e(Log.getStackTraceString(e))
            }

        }

        @JvmStatic
        fun getNV21(inputWidth: Int, inputHeight: Int, scaled: Bitmap): ByteArray {
            val argb = IntArray(inputWidth * inputHeight)
            scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight)
            // Luma takes width*height bytes, plus two chroma bytes per 2x2 block, rounded up; e.g.
            // 5x3 gives 15+2*3*2=27.
            val yuv = ByteArray(inputWidth * inputHeight + 2 * ((inputWidth + 1) / 2) * ((inputHeight + 1) / 2))
            encodeYUV420SP(yuv, argb, inputWidth, inputHeight)
            // The bitmap passed in is recycled here, so the caller must not use it afterwards.
            scaled.recycle()
            return yuv
        }
    }
}
