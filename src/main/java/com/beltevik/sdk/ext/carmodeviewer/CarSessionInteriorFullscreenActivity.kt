/*
 * Shows a session's interior 360 photo on a GL sphere view, with each of the session's tags drawn
 * as a labelled overlay. onCreate observes the session through the view model, keyed by the vdp id
 * extra, and turns every tag of each emitted session into a TagOverlay. Separately, loadPhoto
 * fetches the photo and its companion JSON on a background thread into a per-path cache folder. It
 * then hands the parsed photo to the sphere on the UI thread, and a failed fetch leaves a null
 * texture and shows the interior indicator.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerInteriorFullscreenActivityBinding
import com.beltevik.sdk.ext.carmodeviewer.internal.theta.glview.overlay.TagOverlay
import com.beltevik.sdk.ext.carmodeviewer.model2.ThetaPhoto
import com.beltevik.sdk.ext.carmodeviewer.viewmodel.VdpDetailViewModel
import com.beltevik.sdk.ext.ui.doOnApplyMarginSystemWindowInsets
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.updateMargin
import java.io.File
import java.net.URL

/**
 * The session's interior 360 photo on the GL sphere, with the session's tags as labels.
 */
class CarSessionInteriorFullscreenActivity : AppCompatActivity() {

    private lateinit var binding: CarmodeviewerInteriorFullscreenActivityBinding
    /**
     * Scoped to this activity, so it survives a configuration change and is cleared when the
     * activity finishes.
     */
    private val viewModel: VdpDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CarmodeviewerInteriorFullscreenActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.close.setOnClickListener { finish() }
        binding.toolbar.doOnApplyMarginSystemWindowInsets(InteriorTopInsetMarginApplier)
        binding.featureIndicatorContainer.root.updateMargin(InteriorBottomMarginResetter)
        val path = intent.getStringExtra(EXTRA_PATH)
        // Every emitted session adds one overlay per tag; a tag with no title gets an empty label,
        // and its icon is looked up in CATEGORY_ICONS by the tag's category.
        viewModel.getVdpLiveData(intent.getStringExtra(EXTRA_VDP_ID)).observe(this) { session ->
            viewModel.setVdp(session)
            session?.tags?.forEach { tracker ->
                binding.interior.addOverlay(TagOverlay(tracker, tracker.tag().getTitle() ?: "", NetworkDataRepository.CATEGORY_ICONS[tracker.tag().getCategory()]))
            }
        }
        // Without a path nothing is downloaded and the spinner is left as it is.
        if (path != null) loadPhoto(path)
    }

    /**
     * Fetches the photo and its orientation into the cache and puts them on the sphere.
     */
    private fun loadPhoto(path: String) {
        // The folder is named by the path's hash code, so reopening the same path writes into the
        // same folder and overwrites its files.
        val directory = File(cacheDir, "theta/" + path.hashCode())
        // The downloads block, so they run on a plain thread instead of the main thread, where
        // Android forbids network access.
        Thread {
            val photo = try {
                directory.mkdirs()
                URL(ApiPaths.imageUrl(path)).openStream().use { input ->
                    File(directory, "THETA.jpg").outputStream().use { input.copyTo(it) }
                }
                // The JSON sits next to the image: replaceAfterLast swaps the text after the last
                // slash, so an image URL ending in /a/photo.jpg becomes one ending in
                // /a/THETA.json.
                URL(ApiPaths.imageUrl(path).replaceAfterLast('/', "THETA.json")).openStream().use { input ->
                    File(directory, "THETA.json").outputStream().use { input.copyTo(it) }
                }
                ThetaPhoto.load(directory)
            } catch (e: Exception) {
                null
            }
            // Views may only be touched on the UI thread, so the result is handed back there; a
            // null photo reaches setTexture as null and turns the indicator on.
            runOnUiThread {
                binding.progress.gone()
                binding.interior.setTexture(photo)
                binding.interiorIndicator.visibility = if (photo == null) View.VISIBLE else View.GONE
            }
        }.start()
    }

    companion object {
        private const val EXTRA_VDP_ID = "EXTRA_VDP_ID"
        private const val EXTRA_PATH = "EXTRA_PATH"

        fun start(context: Context, vdpId: String?, path: String?) {
            context.startActivity(
                Intent(context, CarSessionInteriorFullscreenActivity::class.java)
                    .putExtra(EXTRA_VDP_ID, vdpId)
                    .putExtra(EXTRA_PATH, path)
            )
        }
    }
}
