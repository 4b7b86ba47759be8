/*
 * Library-internal helpers for preview screens. The suspend functions move file work (thumbnails,
 * rectified previews and fyuse checks) onto Dispatchers.IO. The plain functions build a localized
 * string, a share URL and embed HTML. Each suspend function returns null or false for a null file
 * without calling FyuseUtils.
 */
package com.beltevik.sdk.ext.carmodeflow.damagetags

import android.graphics.Bitmap
import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal object PreviewProvider {

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    suspend fun loadThumbnail(file: File?): Bitmap? = withContext(Dispatchers.IO) {
        file?.let {
            FyuseUtils.getThumbnail(it)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun getLocalizedString(@StringRes resId: Int): String = FyuseSDK.getContext().getString(resId)

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun withSessionPrefix(sessionId: String): String = SessionShare.conditionReportUrl + sessionId

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    suspend fun loadRectifiedPreview(file: File?): Bitmap? = withContext(Dispatchers.IO) {
        file?.let {
            FyuseUtils.getRectifiedPreview(it)
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    fun buildEmbedHtml(fyuseId: String): String = "<div id=\"fyu_" + fyuseId +
        "\" class=\"fy_auto\"></div><script src=\"https://cdn.viewer.example/assets/viewer-latest.js\"></script><script>FYU.add(\"" +
        fyuseId + "\", \"fyu_" + fyuseId + "\");</script>"

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    suspend fun checkFyuseFile(file: File?): Boolean = withContext(Dispatchers.IO) {
        if (file != null) {
            FyuseUtils.isFyuseFile(file)
        } else false
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    suspend fun checkFyuseProcessed(file: File?): Boolean = withContext(Dispatchers.IO) {
        if (file != null) {
            FyuseUtils.isFyuseProcessed(file)
        } else false
    }
}
