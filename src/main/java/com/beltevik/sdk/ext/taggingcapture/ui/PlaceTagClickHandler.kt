/*
 * Handles a tap on the place-tag screen. It first makes sure the fragment holds a usable tap
 * position, then starts tag detection in the fyuse file at that frame index and point. The handler
 * and the fragment share the tap position and the preview view, so the fragment's state decides
 * the outcome. On success it re-enables preview motion and hands the detected tag to the listener.
 * On failure it tells the fragment, logs, shows a toast and freezes preview motion.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import android.widget.Toast
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.util.detectTagInFrame
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated

internal class PlaceTagClickHandler(private val fragment: PlaceTagFragment, private val listener: (TagWithData) -> Unit) : (View) -> Unit {
  fun onClick(view: View) {
    // Without a usable tap position, let the fragment update it and read it again
    var tapCoordinates = fragment.tapPosition
    // An index of -1 counts as having no position.
    if (tapCoordinates == null || tapCoordinates.index == -1) {
      fragment.updateTapPosition()
      tapCoordinates = fragment.tapPosition
    }

    // If the position is still null after the refresh, the tap does nothing.
    tapCoordinates?.run {
      fragment.launchIfViewCreated {
        // The fragment is told that detection has started before the result arrives, so each start
        // is followed by either the listener or onTagDetectionFailed.
        fragment.onTagDetectionStarted()
        fragment.fyuseFile.detectTagInFrame(index, x, y)?.let {
          fragment.binding.carModeFyuseMainPreview.enableMotion(true)
          listener(it)
        } ?: run {
          fragment.onTagDetectionFailed()
          DLog.error(
              PlaceTagFragment.logTag(),
              "Detecting a valid location failed, try again."
          )
          Toast.makeText(
              fragment.requireContext(),
              R.string.fyu_tag_place_issue,
              Toast.LENGTH_LONG
          ).show()
          fragment.binding.carModeFyuseMainPreview.enableMotion(false)
        }
      }
    }
  }

  /**
   * Lets the handler be passed wherever a (View) -> Unit is expected, for example as a click
   * listener lambda.
   */
  override fun invoke(view: View) {
    onClick(view)
  }
}
