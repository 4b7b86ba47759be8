/*
 * On a fragment result, "result" -1 deletes the preview's session folder on the IO dispatcher and,
 * if deletion succeeds, finishes the flow with result code 6, while 0 passes the key to the
 * optional callback.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.carmodeflow.damagetags.finishWithResultCode
import com.beltevik.sdk.ext.sessionshare.session.deleteSessionFolder
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class SessionResultListener(
	private val fragment: Fragment,
	private val callback: ((String) -> Unit)?,
	private val previewFragment: PreviewFragment
) : (String, Bundle) -> Unit {

	override fun invoke(key: String, bundle: Bundle) {
		fragment.launchIfViewCreated {
			delay(50)

			when (bundle.getInt("result", Int.MIN_VALUE)) {
				-1 -> {
					previewFragment.launchIfViewCreated(Dispatchers.IO) {
						val session = previewFragment.viewmodel().session

						// Only a true return finishes the flow; on false the screen stays open and
						// nothing else happens.
						if (session.deleteSessionFolder()) {
							// Finish on the main thread
							withContext(Dispatchers.Main) {
								previewFragment.finishWithResultCode(previewFragment.viewmodel(), 6)
							}
						}
					}
				}
				0 -> callback?.invoke(key)
			}
		}
	}
}
