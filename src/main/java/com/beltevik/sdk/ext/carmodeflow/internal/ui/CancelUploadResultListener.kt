/*
 * On a fragment result, "result" -1 cancels the upload and posts -2 to the preview's action
 * LiveData, and 0 forwards the key to the optional callback.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

internal class CancelUploadResultListener(
	private val fragment: Fragment,
	private val callback: ((String) -> Unit)?,
	private val previewFragment: PreviewFragment
) : (String, Bundle) -> Unit {

	override fun invoke(key: String, bundle: Bundle) {
		fragment.launchIfViewCreated {
			delay(50)

			// A missing entry reads as Int.MIN_VALUE and, like any other value, is ignored.
			when (bundle.getInt("result", Int.MIN_VALUE)) {
				-1 -> {

					// Cancel the active upload, or the one stored for the session directory
					val sessionShare = previewFragment.viewmodel().sessionShare
					if (sessionShare != null) {
						sessionShare.cancelUpload()
					} else {
						SessionShare.cancel(previewFragment.viewmodel().session.directory)
					}
					// Clearing it makes a later start-upload result skip startUpload, since that
					// call is null-safe.
					previewFragment.viewmodel().sessionShare = null
					previewFragment.viewmodel().actionLiveData.postValue(-2)
				}
				0 -> callback?.invoke(key)
			}
		}
	}
}
