package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.common.FyuseSDK
import app.annotations.InternalApi
import java.io.File

/**
 * Holds an optional callback that receives a [File].
 *
 * The callback can only be set when the configuration flag is enabled.
 */
public object FileCallbackHolder {

    /**
     * Setting it has no effect unless the configuration flag is set to true.
     */
    public var callback: ((File) -> Unit)? = null
        @InternalApi
        set(value) {
            // When the flag is false or absent the new value is dropped silently, and the previous
            // callback stays in place.
            if (FyuseSDK.getConfig().getBoolean("c6cba828c7052073880817c665eae1e8", false)) {
                field = value
            }
        }

    @VisibleForTesting
    internal fun resetForTesting() {
    }
}
