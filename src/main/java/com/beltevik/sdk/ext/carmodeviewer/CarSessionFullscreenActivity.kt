/*
 * Shows one VdpResult's 360 view full screen, with feature and damage counts and a panel for the
 * tag last tapped. onCreate reads the result and options from the intent that start builds, sets
 * up the counters and the fyuse view, then asks FyuseViewer to load the result's model into that
 * view with this activity as listener. The load callbacks hide the spinner and, on failure, show
 * the unavailable text. The tag callbacks show the tapped tag in tagView, or hide it when a tap
 * hits no tag.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerFullscreenActivityBinding
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.model.getDamagesCount
import com.beltevik.sdk.ext.carmodeviewer.model.getFeaturesCount
import com.beltevik.sdk.ext.carmodeviewer.results.setTextOrHide
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.updateMargin
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.Quality
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.listener.OnTagClickListener
import java.util.Locale

/**
 * The session's 360 fyuse full screen, with its feature and damage tags; a tapped tag is shown in
 * the tag panel.
 */
class CarSessionFullscreenActivity : AppCompatActivity(), RequestListener, OnTagClickListener {

    private lateinit var binding: CarmodeviewerFullscreenActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CarmodeviewerFullscreenActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The non-null cast throws when EXTRA_OPEN_WITH is absent or of another type, so the
        // activity has to be opened with an intent like the one start builds.
        val result = intent.getSerializableExtra(EXTRA_OPEN_WITH) as VdpResult
        binding.close.setOnClickListener { finish() }
        binding.toolbar.doOnApplyMarginSystemWindowInsets(FullscreenTopInsetMarginApplier)
        binding.featureIndicatorContainer.root.updateMargin(FullscreenBottomMarginResetter)
        // Counts are formatted with Locale.US, so a count of 12 shows as the ASCII digits 12 even
        // under a locale that uses other numerals.
        binding.damageIndicatorContainer.root.setTextOrHide(result.getDamagesCount()) {
            binding.damageIndicatorContainer.damageIndicatorText.text = String.format(Locale.US, "%d", it)
        }
        binding.featureIndicatorContainer.root.setTextOrHide(result.getFeaturesCount()) {
            binding.featureIndicatorContainer.featureIndicatorText.text = String.format(Locale.US, "%d", it)
        }
        // Both start hidden: tagView waits for a tag tap and message waits for a failed load.
        binding.tagView.visibility = View.GONE
        binding.message.visibility = View.GONE
        binding.fyuseView.setTagProducer(FeatureTagFactory)
        binding.fyuseView.setTagClickListener(this)
        // Motion stays on unless the extra is present and false.
        binding.fyuseView.setEnableMotion(intent.getBooleanExtra(EXTRA_ENABLE_MOTION, true))
        // -1f means no perspective was given, and it is what the viewer activity passes; any other
        // value, for example 0.5f, reaches overwriteInitialPerspective unchanged.
        val perspective = intent.getFloatExtra(EXTRA_INITIAL_PERSPECTIVE, -1f)
        if (perspective != -1f) binding.fyuseView.overwriteInitialPerspective(perspective)
        // Progressive loading is on by default, so full receives false unless
        // EXTRA_PROGRESSIVE_LOAD is false; listener(this) routes the outcome to onLoadFailed or
        // onResourceReady below.
        FyuseViewer.with(this)
            .load(result.modelName)
            .full(!intent.getBooleanExtra(EXTRA_PROGRESSIVE_LOAD, true))
            .quality(Quality.HIGH_RES)
            .loadTags(true)
            .listener(this)
            .into(binding.fyuseView)
    }

    /**
     * Hides the spinner and shows the unavailable text; the exception and the model are not looked
     * at.
     */
    override fun onLoadFailed(e: FyuseException?, model: Any?): Boolean {
        binding.progress.gone()
        binding.message.setText(R.string.fyu_cmv_360_unavailable_error)
        binding.message.visibility = View.VISIBLE
        return false
    }

    override fun onResourceReady(model: Any?): Boolean {
        binding.progress.gone()
        return false
    }

    /**
     * Progress values are ignored; the spinner stays until one of the two callbacks above hides
     * it.
     */
    override fun onProgress(progress: Int) {}

    /**
     * Makes the panel visible, then loads the tapped tracker's tag into it in full.
     */
    override fun onTagClick(tracker: Tag2DTracker) {
        binding.tagView.visibility = View.VISIBLE
        binding.tagView.load(tracker.tag(), loadFully = true)
    }

    /**
     * A tap that hits no tag closes the panel.
     */
    override fun noTagClick() {
        binding.tagView.visibility = View.GONE
    }

    /**
     * Each key here except EXTRA_PATH has the same string as its namesake in
     * CarSessionViewerActivity.
     */
    companion object {
        private const val EXTRA_VDP_ID = "EXTRA_VDP_ID"
        private const val EXTRA_OPEN_WITH = "EXTRA_OPEN_WITH"
        private const val EXTRA_PATH = "EXTRA_PATH"
        private const val EXTRA_ENABLE_MOTION = "EXTRA_ENABLE_MOTION"
        private const val EXTRA_INITIAL_PERSPECTIVE = "EXTRA_INITIAL_PERSPECTIVE"
        private const val EXTRA_PROGRESSIVE_LOAD = "EXTRA_PROGRESSIVE_LOAD"

        /**
         * Passing -1f for initialPerspective and true for progressiveLoad gives the same behaviour
         * as leaving those extras out.
         */
        fun start(
            context: Context, vdpId: String?, vdpResult: VdpResult, path: String?,
            motionEnabled: Boolean, initialPerspective: Float, progressiveLoad: Boolean
        ) {
            context.startActivity(
                Intent(context, CarSessionFullscreenActivity::class.java)
                    .putExtra(EXTRA_VDP_ID, vdpId)
                    .putExtra(EXTRA_OPEN_WITH, vdpResult)
                    .putExtra(EXTRA_PATH, path)
                    .putExtra(EXTRA_ENABLE_MOTION, motionEnabled)
                    .putExtra(EXTRA_INITIAL_PERSPECTIVE, initialPerspective)
                    .putExtra(EXTRA_PROGRESSIVE_LOAD, progressiveLoad)
            )
        }
    }
}
