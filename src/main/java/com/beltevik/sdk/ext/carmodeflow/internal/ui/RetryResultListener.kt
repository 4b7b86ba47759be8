/*
 * After a 50 ms delay, this reacts to a fragment result: "result" -1 calls the preview's retry, 0
 * passes the key to the optional callback, and any other or missing value is ignored.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import kotlinx.coroutines.delay

internal class RetryResultListener(
	private val fragment: Fragment,
	private val callback: ((String) -> Unit)?,
	private val previewFragment: PreviewFragment
) : (String, Bundle) -> Unit {

	override fun invoke(key: String, bundle: Bundle) {
		fragment.launchIfViewCreated {
			delay(50)

			when (bundle.getInt("result", Int.MIN_VALUE)) {
				-1 -> previewFragment.retry()
				0 -> callback?.invoke(key)
			}
		}
	}
}
