/*
 * Adapts the car session screen to the Activity Result API by turning a CarSession into its launch
 * Intent and mapping the returned code and Intent into a typed Result. parseResult delegates to
 * the static parse, so the contract and direct Java callers share one mapping. That mapping reads
 * the session path and each counter or flag from a named intent extra.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import proguard.KeepLib
import proguard.KeepPublic

@KeepPublic
class CarSessionContract : ActivityResultContract<CarSession, CarSessionContract.Result>() {

    override fun createIntent(context: Context, input: CarSession): Intent = input.intent()

    override fun parseResult(resultCode: Int, intent: Intent?): Result = parse(resultCode, intent)

    @KeepLib
    class Result(
        val resultCode: Int,
        val intent: Intent?,
        val sessionPath: String?,
        val data: Data?
    ) {
        // True only for Activity.RESULT_OK, so a cancelled or custom code gives false even when
        // data was parsed.
        val success: Boolean get() = resultCode == Activity.RESULT_OK
    }

    /**
     * Counts, flags and identifiers reported back by the session, each read from its own extra in
     * parse.
     */
    @KeepLib
    class Data(
        val fyuseCaptureCount: Int,
        val tagCount: Int,
        val staticImageCount: Int,
        val additionalPhotoCount: Int,
        val damageTagCount: Int,
        val interiorCaptureCount: Int,
        val interiorTagsCount: Int,
        val sessionUpdated: Boolean,
        val sessionDirty: Boolean,
        val sessionUploadId: String?,
        val cid: String?,
        val uploadUrl: String?
    )

    @KeepPublic
    companion object {
        /**
         * With a null intent, sessionPath and data are both null. With any intent, data is always
         * built, and missing extras become 0, false or null.
         */
        @JvmStatic
        fun parse(resultCode: Int, intent: Intent?) = Result(
            resultCode = resultCode,
            intent = intent,
            sessionPath = intent?.getStringExtra("RESULT_EXTRA_SESSION_PATH"),
            data = intent?.let {
                // For example, an intent carrying only RESULT_EXTRA_TAGS = 3 gives tagCount 3,
                // every other count 0, both flags false and all three strings null.
                Data(
                    fyuseCaptureCount = it.getIntExtra("RESULT_EXTRA_360_CAPTURE", 0),
                    tagCount = it.getIntExtra("RESULT_EXTRA_TAGS", 0),
                    staticImageCount = it.getIntExtra("RESULT_EXTRA_STATIC_IMAGES", 0),
                    additionalPhotoCount = it.getIntExtra("RESULT_EXTRA_ADDITIONAL_PHOTOS", 0),
                    damageTagCount = it.getIntExtra("RESULT_EXTRA_DAMAGE_TAGS", 0),
                    interiorCaptureCount = it.getIntExtra("RESULT_EXTRA_INTERIOR", 0),
                    interiorTagsCount = it.getIntExtra("RESULT_EXTRA_INTERIOR_TAGS", 0),
                    sessionUpdated = it.getBooleanExtra("RESULT_EXTRA_SESSION_UPDATED", false),
                    sessionDirty = it.getBooleanExtra("RESULT_EXTRA_SESSION_DIRTY", false),
                    sessionUploadId = it.getStringExtra("RESULT_EXTRA_SESSION_UPLOAD_ID"),
                    cid = it.getStringExtra("RESULT_EXTRA_BARCODE"),
                    uploadUrl = it.getStringExtra("RESULT_EXTRA_URL")
                )
            }
        )
    }
}
