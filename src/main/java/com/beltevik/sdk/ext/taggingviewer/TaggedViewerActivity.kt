/*
 * Shows one fyuse full screen in high resolution with its tags, plus a panel for a single tapped
 * tag. onCreate builds the views, reads the extras, sets the close and tag-tap listeners and
 * starts loading the fyuse. It then shows again whatever tag the view model still holds. showTag
 * stores the tag in the view model before it fills the panel, so a recreated activity finds that
 * tag again. The panel saves its own state in onSaveInstanceState and gets that bundle back when
 * the tag is restored.
 */
package com.beltevik.sdk.ext.taggingviewer

import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.beltevik.sdk.ext.taggingviewer.databinding.TaggedviewerActivityBinding
import com.beltevik.sdk.ext.taggingviewer.viewmodel.TagViewModel
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import com.beltevik.sdk.viewer.internal.tags.model.Tag2

/**
 * Shows the fyuse of EXTRA_FYUSE_ID with its tags; a tapped tag is shown in the [TagView]
 * panel and kept across rotation. The close button goes back.
 */
class TaggedViewerActivity : AppCompatActivity() {

    internal lateinit var binding: TaggedviewerActivityBinding
    private val viewModel: TagViewModel by viewModels()
    /**
     * Read from the intent in onCreate and defaults to true when the extra is absent; it decides
     * whether a link tag shows the warning dialog.
     */
    private var externalUrlWarning = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TaggedviewerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        externalUrlWarning = intent.getBooleanExtra(EXTRA_EXTERNAL_URL_WARNING, true)
        binding.close.setOnClickListener(BackClickListener(this))
        binding.tagView.visibility = View.GONE
        binding.fyuseView.setTagClickListener(TagClickHandler(this))
        FyuseViewer.with(this)
            .load(intent.getStringExtra(EXTRA_FYUSE_ID))
            .full(true)
            .quality(Quality.HIGH_RES)
            .loadTags(true)
            .into(binding.fyuseView)
        // The view model outlives a rotation, so its tag is loaded again with the saved bundle.
        // Because that bundle is not null, the link warning is not shown a second time.
        viewModel.tag?.let { showTag(it, savedInstanceState) }
    }

    /**
     * Loads [tag] into the tag panel; a link tag first warns that it leads to an outside website.
     */
    fun showTag(tag: Tag2, savedInstanceState: Bundle?) {
        viewModel.tag = tag
        binding.tagView.visibility = View.VISIBLE
        binding.tagView.load(tag, loadFully = true, autoPlay = false, savedInstanceState = savedInstanceState)
        if (tag.getType() == TYPE_LINK && externalUrlWarning && savedInstanceState == null) {
            AlertDialog.Builder(this)
                .setMessage(R.string.fyu_tagged_viewer_external_url_warning)
                .setPositiveButton(android.R.string.ok, DismissClickListener)
                .show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.tagView.onSaveInstanceState(outState)
    }

    companion object {
        const val EXTRA_FYUSE_ID = "EXTRA_FYUSE_ID"
        const val EXTRA_EXTERNAL_URL_WARNING = "EXTRA_EXTERNAL_URL_WARNING"
        private const val TYPE_LINK = 2
    }
}
