package com.beltevik.sdk.ext.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Sufficiently fast computation of the most reduced sample size (based on the requested target resolution).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // Raw height and width of image
    val (height: Int, width: Int) = options.outHeight to options.outWidth
    var inSampleSize = 1

    // Sample size stays 1 unless the image exceeds the target in at least one dimension.
    if (height > reqHeight || width > reqWidth) {
        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest sample size that is a power of 2 and keeps both
        // height and width larger than the requested height and width
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

/**
 * Retrieve a sample bitmap (by imageUri and with the provided bounds) on the main thread and rotate it automatically.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun decodeSampledBitmapFromUri(
    context: Context,
    imageUri: Uri,
    maxWidth: Int,
    maxHeight: Int
): Bitmap? = withContext(Dispatchers.Main) {
    // First decode with inJustDecodeBounds=true to check dimensions
    val streamCheckDims = context.contentResolver.openInputStream(imageUri)
    var options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactoryInstrumentation.decodeStream(streamCheckDims, null, options)

    // Calculate inSampleSize
    options.apply {
        inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)
    }
    // Bounds decoding consumes the stream, so the full decode needs a fresh one.
    streamCheckDims?.close()

    // Decode bitmap with inSampleSize set
    val stream = context.contentResolver.openInputStream(imageUri)
    options = options.apply {
        inJustDecodeBounds = false
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha.
        inPreferredConfig = Bitmap.Config.RGB_565
    }
    var bitmap = BitmapFactoryInstrumentation.decodeStream(stream, null, options) ?: return@withContext null
    stream?.close()

    // Rotate bitmap based on exif
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return@withContext bitmap
    // A third stream is opened for the EXIF read. If it cannot be opened, the unrotated bitmap is
    // kept.
    return@withContext context.contentResolver.openInputStream(imageUri)?.use {
        bitmap = rotateIfNecessary(bitmap, ExifInterface(it))
        bitmap
    } ?: bitmap
}

/**
 * Overwrites the mask drawable of the ripple drawable.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Drawable.maskRippleDrawable(ctx: Context, @DrawableRes mask: Int) {
    if (this is RippleDrawable) {
        setDrawableByLayerId(android.R.id.mask, AppCompatResources.getDrawable(ctx, mask))
    }
}

/**
 * Scale the given bitmap so that its shorter side matches maxResolution, if both sides exceed it
 * (this is a offMainThread() operation).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Bitmap.resizeBitmapIfNecessary(maxResolution: Int = 1920, recycle: Boolean = true): Bitmap =
    withContext(Dispatchers.IO) {
        // Nothing is scaled or recycled unless both sides exceed maxResolution.
        if (this@resizeBitmapIfNecessary.width <= maxResolution ||
            this@resizeBitmapIfNecessary.height <= maxResolution)
            return@withContext this@resizeBitmapIfNecessary

        // The shorter side sets the ratio. For 4000x3000 at 1920, the ratio is 1.5625, giving
        // 2560x1920.
        val ratio = (when {
            this@resizeBitmapIfNecessary.width > this@resizeBitmapIfNecessary.height ->
                this@resizeBitmapIfNecessary.height
            else -> this@resizeBitmapIfNecessary.width
        }.toFloat()) / maxResolution.toFloat()

        return@withContext Bitmap.createScaledBitmap(
            this@resizeBitmapIfNecessary,
            (this@resizeBitmapIfNecessary.width / ratio).roundToInt(),
            (this@resizeBitmapIfNecessary.height / ratio).roundToInt(),
            false
        )
            .also {
                if(recycle) this@resizeBitmapIfNecessary.recycle()
            }
    }

/**
 * Rotates the bitmap of a given bitmap drawable and returns it.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Drawable?.rotateBitmapDrawable(angle: Float): Bitmap? = withContext(Dispatchers.IO) {
    if (this@rotateBitmapDrawable is BitmapDrawable) {
        this@rotateBitmapDrawable.bitmap.let { original ->
            Bitmap.createBitmap(original.height, original.width, Bitmap.Config.ARGB_8888).let {
                Canvas(it).apply {
                    rotate(angle, (original.height / 2).toFloat(), (original.height / 2).toFloat())
                }.drawBitmap(original, 0f, 0f, null)
                return@withContext it
            }
        }
    }
    return@withContext null
}

/**
 * Rotate (and mirror) the Bitmap as the exif info's orientation says, if it is not normal.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun rotateIfNecessary(bitmap: Bitmap, exif: ExifInterface): Bitmap = withContext(Dispatchers.Main) {
    return@withContext when (val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_NORMAL ->
            bitmap
        else -> Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply {
            postRotate(when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90f
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180f
                ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270f
                else -> 0f
            })
            // The mirrored orientations flip across the vertical axis after the rotation.
            if (orientation in listOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL,
                    ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE)) postScale(-1f, 1f)
        }, true)
    }
}

/**
 * Applies a color to a [Drawable] based on a given theme attribute.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Drawable.setThemeTintColor(ctx: Context, @AttrRes color: Int) = setTint(ctx.getThemeColor(color))

/**
 * Converts a [Drawable] to a [Bitmap].
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
fun Drawable.toBitmap(): Bitmap = when {
    // This returns the drawable's own bitmap, not a new one.
    this is BitmapDrawable -> bitmap
    else -> Bitmap.createBitmap(
        when {
            bounds.isEmpty -> intrinsicWidth
            else -> bounds.width()
        }.let { if (it <= 0) 1 else it },
        when {
            bounds.isEmpty -> intrinsicHeight
            else -> bounds.height()
        }.let { if (it <= 0) 1 else it },
        Bitmap.Config.ARGB_8888
    ).also {
        Canvas(it).apply {
            // Inside apply, width and height come from the canvas, while setBounds and draw
            // resolve to the drawable. This leaves the drawable's bounds changed.
            setBounds(0, 0, width, height)
            draw(this)
        }
    }
}

/**
 * Save the image to the provided file (runs on the IO dispatcher).
 * Returns true if successful; false otherwise.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
suspend fun Bitmap.toFile(file: File, recycle: Boolean = true): Boolean = withContext(Dispatchers.IO) {
    return@withContext try {
        FileOutputStream(file).use { out ->
            compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        true
    } catch (e: Exception) {
        false
    } finally {
        // With recycle set, the bitmap is recycled even when writing fails.
        if (recycle) recycle()
    }
}
