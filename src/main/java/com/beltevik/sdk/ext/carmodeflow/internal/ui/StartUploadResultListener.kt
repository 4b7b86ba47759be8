/*
 * On a fragment result, "result" -1 starts the share upload and posts -1 to the action LiveData,
 * and 0 forwards the key to the optional callback.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

internal class StartUploadResultListener(
	private val fragment: Fragment,
	private val callback: ((String) -> Unit)?,
	private val previewFragment: PreviewFragment
) : (String, Bundle) -> Unit {

	override fun invoke(key: String, bundle: Bundle) {
		fragment.launchIfViewCreated {
			delay(50)

			when (bundle.getInt("result", Int.MIN_VALUE)) {
				-1 -> {
					// Without a sessionShare the upload is skipped, yet -1 is still posted.
					previewFragment.viewmodel().sessionShare?.startUpload()
					previewFragment.viewmodel().actionLiveData.postValue(-1)
				}
				0 -> callback?.invoke(key)
			}
		}
	}
}
