package com.beltevik.sdk.ext.taggingcapture.ui

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.ActionToActionDialogFragmentDirections
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.internal.model.ActionChoice
import com.beltevik.sdk.ext.taggingcapture.internal.model.TagCategory
import com.beltevik.sdk.ext.taggingcapture.internal.util.launchIfViewCreated
import com.beltevik.sdk.ext.taggingcapture.internal.util.loadTag
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateRequiringKey
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.showWithText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Base of the tag preview screens. It reads the tag (`tag`) and the session folder
 * (`sessionPath`) from the arguments, shows the tag in [tagView], saves edits of the tag to the
 * session, and offers the tag's actions (retake, move, delete) through the action dialog.
 */
abstract class BaseTagFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {

    abstract val endButton: Button
    abstract val startFirstButton: Button
    abstract val startSecondButton: Button
    abstract val tagView: TagView
    abstract val rootLayout: ConstraintLayout
    abstract val toolbar: Toolbar

    /** Whether the end button may save the tag now. */
    open val saveEnabledProvider: () -> Boolean = TrueProvider

    lateinit var tagWithData: TagWithData

    var isFullscreen = false
        private set

    /** The toolbar's title. */
    @StringRes
    open val titleResId: Int = R.string.fyu_edit

    open val titleText: CharSequence
        get() = getString(titleResId)

    /** The tag is shown as captured, for review only. */
    open val isCaptureReview: Boolean get() = false

    /** The session is complete: its tags are kept as they are. */
    open val isSessionReady: Boolean get() = false

    /** Whether the actions offer to delete the tag. */
    open val isDeleteAllowed: Boolean get() = true

    /** Nothing of the tag may change here. */
    val isReviewOnly: Boolean get() = isLocked() || isCaptureReview || isSessionReady

    /** The screen is wider than high: the tag's view takes the height. */
    val isCompactLayout: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private var session: Session? = null

    open fun isLocked(): Boolean = false

    open fun getTagFile(): File = arguments?.getString("sessionPath").asFileOrNull(false)
        ?: throw RuntimeException("Required argument `sessionPath` missing")

    /** Fills the edit fields once the view exists. */
    open suspend fun initializeSelection() {}

    fun applyFullscreen(fullscreen: Boolean) {
        isFullscreen = fullscreen
    }

    open fun setFullscreen(fullscreen: Boolean, animation: Boolean = true) {
        applyFullscreen(fullscreen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagWithData = arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")
        setFragmentResultListener(ACTIONS_KEY, ChoiceResultHandler(this, this))
        setFragmentResultListener(DELETE_KEY, DelayedDismissHandler(this, null, this))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        session = Session.loadExisting(getTagFile())
        session?.let { tagView.loadTag(it, tagWithData.tag) }
        toolbar.title = titleText
        toolbar.setNavigationOnClickListener {
            if (isFullscreen) setFullscreen(false) else onTagCancelled(tagWithData)
        }
        endButton.showWithText(R.string.fyu_save)
        endButton.isEnabled = saveEnabledProvider()
        endButton.setOnClickListener { onTagSaved(tagWithData) }
        startFirstButton.showWithText(R.string.fyu_edit)
        startFirstButton.setOnClickListener { showActions() }
        setFullscreen(false, false)
        launchIfViewCreated { initializeSelection() }
    }

    override fun onDestroyView() {
        session?.close()
        session = null
        super.onDestroyView()
    }

    private fun showActions() {
        findNavController().navigateRequiringKey(
            ActionToActionDialogFragmentDirections.actionToActionDialogFragment(
                ACTIONS_KEY,
                arrayListOf(ActionChoice.RetakeAction, ActionChoice.MoveAction, ActionChoice.DeleteAction)
                    .apply { if (!isDeleteAllowed) remove(ActionChoice.DeleteAction) },
                title = R.string.fyu_edit
            )
        )
    }

    /**
     * Saves the tag to the session, under its capture or else the session's unbound capture. A tag
     * not in the session yet goes in by the end button ([added]) only, not once more by each edit.
     */
    open fun saveTag(tag: TagWithData, added: Boolean = false) {
        val session = session ?: return
        if (tag.tag.id == 0L && !added) return
        launchIfViewCreated {
            withContext(Dispatchers.IO) {
                val captureId = tag.tag.parentKey.takeIf { it != 0L } ?: session.getUnboundCapture().id
                session.saveTagData(captureId, tag)
            }
        }
    }

    /** Writes the category onto the tag; the caller saves it. */
    fun migrateLegacyCategory(category: TagCategory) {
        tagWithData = tagWithData.copy(tag = tagWithData.tag.copy(category = category.key))
    }

    /** The end button: saves the tag and leaves the screen. */
    open fun onTagSaved(tagWithData: TagWithData) {
        val session = session
        if (session == null) {
            findNavController().navigateUp()
            return
        }
        launchIfViewCreated {
            withContext(Dispatchers.IO) {
                val captureId = tagWithData.tag.parentKey.takeIf { it != 0L } ?: session.getUnboundCapture().id
                session.saveTagData(captureId, tagWithData)
            }
            findNavController().navigateUp()
        }
    }

    /** A host flow opens the tag's editor (link, fyuse id, photo) here. */
    open fun onTagEdit(tagWithData: TagWithData) {}

    /** A host flow opens the tag placement here. */
    open fun onTagMove(tagWithData: TagWithData) {}

    /** Retake: a host flow opens the capture that made the tag; here, back to it. */
    open fun navigateToCapture(tagWithData: TagWithData) {
        findNavController().navigateUp()
    }

    /** The screen is left without saving. */
    open fun onTagCancelled(tagWithData: TagWithData) {
        findNavController().navigateUp()
    }

    /** Delete confirmed: the tag leaves the session and the screen closes. */
    open fun onTagConfirmed(tagWithData: TagWithData) {
        val session = session ?: return
        launchIfViewCreated {
            withContext(Dispatchers.IO) { session.deleteTag(tagWithData.tag) }
            findNavController().navigateUp()
        }
    }

    /** Title of the delete confirmation. */
    @StringRes
    fun deleteTagTitle(): Int = R.string.fyu_delete_tag_title

    /** Message of the delete confirmation. */
    @StringRes
    fun deleteTagMessage(): Int = R.string.fyu_delete_tag_message

    companion object {
        private const val ACTIONS_KEY = "tagActions"
        private const val DELETE_KEY = "delete"
    }
}
