package com.beltevik.sdk.share

import android.content.Intent
import proguard.KeepPublic

/**
 * Forwards an Activity result; data may be null.
 */
@KeepPublic
interface ActivityCallback {

    /**
     * Receives the result delivered to the Activity's onActivityResult method.
     */
    fun onActivityResult(resultCode: Int, data: Intent?): Boolean
}
