/*
 * Lets the user pick an image through the system content picker and copies it into the session
 * folder as a new file. onCreate reads the tag and session folder from the arguments, and
 * onViewCreated opens the picker. onPicked either leaves on a cancel, or copies the stream off the
 * main thread, points the tag at the copy and navigates on with it.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.utils.asFileOrNull
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import proguard.KeepName

/**
 * Opens the device's photo picker; the picked image is copied into the session folder and the tag
 * goes on with it. Cancelling the picker leaves the screen.
 */
@KeepName
open class PickPhotoTagFragment : androidx.fragment.app.Fragment(R.layout.fyu_tagging_fragment_pick_photo_tag) {

    /**
     * GetContent gives a null uri when the picker is cancelled.
     */
    private val picker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> onPicked(uri) }

    private lateinit var tagWithData: TagWithData
    private lateinit var sessionDir: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagWithData = arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")
        sessionDir = arguments?.getString("sessionPath").asFileOrNull(false)
            ?: throw RuntimeException("Required argument `sessionPath` missing")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTag.record("PickPhoto")
        // Only on first creation, so a recreated fragment doesn't open a second picker; a pending
        // result still reaches the callback registered above.
        if (savedInstanceState == null) picker.launch("image/*")
    }

    private fun onPicked(uri: Uri?) {
        if (uri == null) {
            findNavController().navigateUp()
            return
        }
        // The copy runs in a coroutine tied to the view.
        launchIfViewCreated {
            // The name comes from the current time in milliseconds and always ends in .jpg,
            // whatever type was picked.
            val photo = File(sessionDir, "${System.currentTimeMillis()}.jpg")
            // The stream copy runs on the IO dispatcher to keep disk and content-resolver work off
            // the main thread.
            withContext(Dispatchers.IO) {
                requireContext().contentResolver.openInputStream(uri)?.use { input ->
                    photo.outputStream().use { input.copyTo(it) }
                }
            }
            // Sets type 1 and stores the copy's name, relative to sessionDir, as file.
            // captureSource becomes PICK_TAG_TYPE whatever it held before.
            val picked = tagWithData.copy(tag = tagWithData.tag.copy(type = 1, file = photo.name, captureSource = PICK_TAG_TYPE))
                .also { it.modified = true }
            findNavController().navigateSafely(
                R.id.action_pick_photo_tag_fragment_to_next_fragment,
                bundleOf("tag" to picked, "sessionPath" to sessionDir.absolutePath)
            )
        }
    }

    companion object {
        const val PICK_TAG_TYPE = "PICK_TAG_PHOTO"
    }
}
