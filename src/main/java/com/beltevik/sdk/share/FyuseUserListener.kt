package com.beltevik.sdk.share

import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.share.exception.UserAuthenticationException
import proguard.KeepPublic

/**
 * Listener interface to get the details of the registered user
 */

@KeepPublic
interface FyuseUserListener {

    /**
     * Called when the request of the current FyuseUser is succesful
     * @param fyuseUser the current FyuseUser
     */
    fun onSuccess(fyuseUser : FyuseUser)

    /**
     * The user is not logged in yet.
     * @param exception we provide more information here to describe what went wrong
     */
    fun onUserError(exception: UserAuthenticationException)

    /**
     * If we fail to confirm the user's logged in status for some reasons.
     * @param exception we provide more information here to describe what went wrong.
     */
    fun onSDKError(exception: FyuseSDKException)
}
