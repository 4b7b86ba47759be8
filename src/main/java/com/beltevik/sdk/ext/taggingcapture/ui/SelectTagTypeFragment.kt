/*
 * Shows the enabled tag types in a list and routes a picked type to an open hook that subclasses
 * override to open the matching capture screen. Each pick first copies the tag with captureSource
 * set to the type's key. Types without a hook of their own open TextInputDialogFragment under
 * LINK_KEY. The listener registered in onCreate turns the typed text into the tag's url and calls
 * openLink.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingItemChoiceBinding
import com.beltevik.sdk.ext.taggingcapture.internal.util.filterEnabledTags
import com.beltevik.sdk.ext.taggingcapture.internal.util.viewBinding
import com.beltevik.sdk.ext.taggingcapture.model.TagType
import com.beltevik.sdk.ext.taggingcapture.tags.ScreenTag
import com.beltevik.sdk.ext.ui.toBackNavigationIcon
import proguard.KeepName

/**
 * Lists the enabled [TagType]s; a pick hands the tag (argument `tag`) to the screen that captures
 * that type. Links and fyuse ids are typed into the text-input dialog.
 */
@KeepName
open class SelectTagTypeFragment : androidx.fragment.app.Fragment(R.layout.fyu_tagging_fragment_tag_type_selection) {

    private val binding by viewBinding(TagTypeBinder)

    /**
     * Replaced only when the text dialog is opened, so the link tag keeps the chosen type's
     * captureSource.
     */
    protected lateinit var tagWithData: TagWithData

    /**
     * Open so subclasses can change the list. The result is filtered again by filterEnabledTags
     * before display.
     */
    open fun getTagTypes(): List<TagType> = TagType.enabled

    /** A photo from the device's library. */
    open fun openPlaceTag(tag: TagWithData) {}

    /** A video. */
    open fun openMoveTag(tag: TagWithData) {}

    /** A photo from the camera. */
    open fun openMoveTagFullscreen(tag: TagWithData) {}

    /** A photo with audio. */
    open fun openMoveTagWindowed(tag: TagWithData) {}

    /** A fyuse. */
    open fun openChoices(tag: TagWithData) {}

    /** A link or fyuse id, typed in. */
    open fun openLink(tag: TagWithData) {
        // By default a typed link only closes this screen.
        findNavController().navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing `tag` argument, or one of the wrong type, fails fragment creation.
        tagWithData = arguments?.getSerializable("tag") as? TagWithData
            ?: throw RuntimeException("Required argument `tag` missing")
        // Registered on the parent fragment manager, the same manager the dialog is shown on, so
        // the dialog's result under LINK_KEY reaches this listener. A result without text is
        // ignored, and a valid one sets type 2 and the url.
        setFragmentResultListener(LINK_KEY) { _, result ->
            result.getString(TextInputDialogFragment.RESULT_TEXT)?.let { url ->
                openLink(tagWithData.copy(tag = tagWithData.tag.copy(type = 2, url = url)))
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ScreenTag.record("TagTypeSelection")
        binding.carModeToolbar.carModeToolbar.apply {
            setTitle(R.string.fyu_select_tag_type)
            toBackNavigationIcon()
            setNavigationOnClickListener { findNavController().navigateUp() }
        }
        binding.list.list.layoutManager = LinearLayoutManager(requireContext())
        // The list is built once per view. Each row's click goes to onTagTypeSelected.
        binding.list.list.adapter = TagTypeAdapter(getTagTypes().filterEnabledTags())
    }

    private fun onTagTypeSelected(type: TagType) {
        // The copy is only passed to the hook; the field itself keeps its old captureSource for
        // the five direct types.
        val tag = tagWithData.copy(tag = tagWithData.tag.copy(captureSource = type.key))
        when (type) {
            TagType.PHOTO_LIBRARY -> openPlaceTag(tag)
            TagType.VIDEO -> openMoveTag(tag)
            TagType.PHOTO -> openMoveTagFullscreen(tag)
            TagType.AUDIO -> openMoveTagWindowed(tag)
            TagType.FYUSE -> openChoices(tag)
            else -> {
                // Saving the copy first lets the link listener build on it when the dialog answers
                // later.
                tagWithData = tag
                // The dialog's title is the type's name.
                TextInputDialogFragment.newInstance(LINK_KEY, type.nameRes).show(parentFragmentManager, LINK_KEY)
            }
        }
    }

    private inner class TagTypeHolder(val binding: FyuTaggingItemChoiceBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class TagTypeAdapter(private val types: List<TagType>) : RecyclerView.Adapter<TagTypeHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TagTypeHolder(FyuTaggingItemChoiceBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: TagTypeHolder, position: Int) {
            val type = types[position]
            holder.binding.text.setText(type.nameRes)
            holder.binding.subText.setText(type.description)
            // Each row's listener captures its own type, so a rebound row picks the type it now
            // shows.
            holder.binding.root.setOnClickListener { onTagTypeSelected(type) }
        }

        override fun getItemCount() = types.size
    }

    companion object {
        private const val LINK_KEY = "tagLink"
    }
}
