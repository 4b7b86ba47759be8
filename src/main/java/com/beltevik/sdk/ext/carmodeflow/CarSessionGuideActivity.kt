/*
 * Walks the driver through the pages of one guide, keeping the page index in a view model so it
 * survives configuration changes. The start button steps back a page, or cancels from the first
 * page; the end button steps forward, or finishes with OK on the last page. Leaving by any route
 * records the guide as shown in private preferences when "only once" is set. startGuide reads that
 * record and skips a guide already recorded unless forced. The companion also builds the one-page
 * guides of the manual, turntable and freestyle modes.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeGuideActivityBinding
import com.beltevik.sdk.ext.carmodeflow.internal.model.Guide
import com.beltevik.sdk.ext.carmodeflow.internal.model.GuideConfig
import com.beltevik.sdk.ext.carmodeflow.model.CameraMode
import com.beltevik.sdk.ext.carmodeflow.viewmodel.GuideViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.GuideViewModelFactory

/**
 * Shows the pages of a guide (EXTRA_GUIDE, else the capture mode's guide named by
 * EXTRA_GUIDE_TYPE) one after the other. With EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE the guide is kept as
 * shown once the driver leaves it, so the flow doesn't open it again.
 */
class CarSessionGuideActivity : AppCompatActivity() {

    private lateinit var binding: CarmodeGuideActivityBinding

    /**
     * Built lazily on first use in onCreate, after super.onCreate, through a factory that reads
     * this activity's intent.
     */
    private val viewModel: GuideViewModel by lazy {
        ViewModelProvider(this, GuideViewModelFactory(this, intent)).get(GuideViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CarmodeGuideActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A title of -1 means none, so the toolbar keeps whatever title it already had.
        viewModel.guideConfig.title.takeIf { it != -1 }?.let { binding.carModeToolbar.setTitle(it) }
        // On page 0 this button acts as skip and leaves with RESULT_CANCELED.
        binding.carModeButtonStartFirst.setOnClickListener {
            if (viewModel.pageIndex > 0) {
                viewModel.pageIndex--
                showPage()
            } else {
                leave(Activity.RESULT_CANCELED)
            }
        }
        binding.carModeButtonEnd.setOnClickListener {
            // With 3 pages (indices 0 to 2), a press on page 2 leaves with RESULT_OK instead of
            // moving on.
            if (viewModel.pageIndex < viewModel.guideConfig.guides.size - 1) {
                viewModel.pageIndex++
                showPage()
            } else {
                leave(Activity.RESULT_OK)
            }
        }
        showPage()
    }

    private fun showPage() {
        val guides = viewModel.guideConfig.guides
        val guide = guides[viewModel.pageIndex]
        // A title of 0 clears the text, so the previous page's title doesn't stay on screen.
        if (guide.title != 0) binding.carModeTitle.setText(guide.title) else binding.carModeTitle.text = null
        binding.fyuseCameraGuide.setImageResource(guide.overlay)
        binding.fyuseCameraGuide.alpha = guide.overlayAlpha
        binding.carModeAlignmentView.visibility = if (guide.alignment) View.VISIBLE else View.GONE
        val first = viewModel.pageIndex == 0
        // INVISIBLE rather than GONE keeps the button's space, so the layout doesn't shift when
        // the button hides on the first page.
        binding.carModeButtonStartFirst.visibility =
            if (!first || viewModel.showSkipButton) View.VISIBLE else View.INVISIBLE
        binding.carModeButtonStartFirst.setText(if (first) R.string.fyu_skip else R.string.fyu_back)
        binding.carModeButtonEnd.setText(if (viewModel.pageIndex == guides.size - 1) R.string.fyu_ok else R.string.fyu_next)
    }

    private fun leave(resultCode: Int) {
        // The guide is recorded as shown whether it ends with OK, skip or back.
        if (viewModel.showOnlyOnce) {
            markGuideShown(this, viewModel.guideConfig.key)
        }
        setResult(resultCode)
        finish()
    }

    /**
     * System back leaves the whole guide cancelled rather than stepping back one page.
     */
    override fun onBackPressed() {
        leave(Activity.RESULT_CANCELED)
    }

    companion object {

        /**
         * Prefix joined with the guide's key, giving one boolean per guide in the "carmode_guides"
         * preferences.
         */
        private const val KEY_GUIDE_SHOWN = "KEY_GUIDE_SHOWN_"

        private fun preferences(context: Context) =
            context.getSharedPreferences("carmode_guides", Context.MODE_PRIVATE)

        private fun markGuideShown(context: Context, key: String) {
            preferences(context).edit()
                .putBoolean(KEY_GUIDE_SHOWN + key, true)
                .apply()
        }

        /**
         * @return whether the guide [key] was left with "only once" set; [default] when it never was.
         */
        @JvmStatic
        fun isGuideAlreadyShown(context: Context, key: String, default: Boolean): Boolean =
            preferences(context).getBoolean(KEY_GUIDE_SHOWN + key, default)

        /**
         * Opens [guide]: [show] sets "only once", [back] offers skipping it; unless [force], a guide
         * already kept as shown isn't opened again.
         */
        internal fun startGuide(context: Context, guide: GuideConfig, show: Boolean, back: Boolean, force: Boolean = false) {
            // A default of false means a guide never recorded is always opened.
            if (!force && isGuideAlreadyShown(context, guide.key, false)) return
            context.startActivity(Intent(context, CarSessionGuideActivity::class.java).apply {
                putExtra("EXTRA_GUIDE", guide)
                putExtra("EXTRA_SHOW_FYUSE_GUIDE_ONLY_ONCE", show)
                putExtra("EXTRA_SKIP_BUTTON", back)
                // Starting an activity from a context that isn't an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }

        /**
         * Each mode guide has a single page, so its end button reads OK and finishes the guide on
         * the first press; only the manual guide shows the alignment view.
         */
        internal fun manualGuide() = GuideConfig(
            CameraMode.ManualMode.key, CameraMode.ManualMode.nameResId,
            listOf(Guide(CameraMode.ManualMode.nameResId, R.drawable.sedan_guide, alignment = true))
        )

        internal fun turntableGuide() = GuideConfig(
            CameraMode.TurntableMode.key, CameraMode.TurntableMode.nameResId,
            listOf(Guide(CameraMode.TurntableMode.nameResId, R.drawable.sedan_guide))
        )

        internal fun freestyleGuide() = GuideConfig(
            CameraMode.FreestyleMode.key, CameraMode.FreestyleMode.nameResId,
            listOf(Guide(CameraMode.FreestyleMode.nameResId, R.drawable.sdk_car_detail_photo_ext_front_left, grid = true))
        )
    }
}
