package com.beltevik.sdk.share

import com.beltevik.sdk.share.exception.FyuseShareException
import proguard.KeepPublic

/**
 * Receives a share action's outcome: the fyuse id, or the exception.
 */
@KeepPublic
interface ActionListener {

    /**
     * Called when the action was successful
     *
     * @param fyuseId id of the fyuse
     */
    fun onSuccess(fyuseId: String)

    /**
     * Called when an error occurred during the action
     *
     * @param exception that caused the error
     */
    fun onError(exception: FyuseShareException)
}
