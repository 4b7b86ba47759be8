/*
 * Shows a car session's items of one category as pages of a pager and returns the page being
 * viewed when the user leaves. The session arrives through the view model's live data, and each
 * update rebuilds the page list. With EXTRA_FOR_INTERIOR the pages are the session's tags whose
 * category matches; otherwise a result-list builder adds that category's section from the
 * session's items by type. EXTRA_OPEN_WITH selects the page to open on.
 */
package com.beltevik.sdk.ext.carmodeviewer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.beltevik.sdk.ext.carmodeviewer.adapter.CarModelAdapter
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.databinding.CarmodeviewerDamageActivityBinding
import com.beltevik.sdk.ext.carmodeviewer.model.AdapterEntry
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult
import com.beltevik.sdk.ext.carmodeviewer.results.ResultListBuilder
import com.beltevik.sdk.ext.carmodeviewer.results.toItem
import com.beltevik.sdk.ext.carmodeviewer.viewholder.ImagePagerViewHolder
import com.beltevik.sdk.ext.carmodeviewer.viewholder.InteractionListener
import com.beltevik.sdk.ext.carmodeviewer.viewmodel.VdpDetailViewModel
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker

/**
 * The session's items of one category (EXTRA_FILTER_CATEGORY) in a pager, or the interior's tags
 * of that category (EXTRA_FOR_INTERIOR). Going back returns the shown item.
 */
class CarSessionDamageViewerActivity : AppCompatActivity(), InteractionListener {

    private lateinit var binding: CarmodeviewerDamageActivityBinding
    private lateinit var adapter: CarModelAdapter
    private val viewModel: VdpDetailViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CarmodeviewerDamageActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The model to open on is kept in the view model, so showSession can look it up after the
        // session data arrives.
        viewModel.setModel(intent.getSerializableExtra(EXTRA_OPEN_WITH) as? VdpResult)
        adapter = CarModelAdapter(this)
        binding.viewPager.adapter = adapter
        binding.viewPagerIndicator.attachToPager(binding.viewPager)
        binding.close.setOnClickListener { onBackPressed() }
        binding.navigateBack.setOnClickListener { binding.viewPager.currentItem -= 1 }
        binding.navigateForward.setOnClickListener { binding.viewPager.currentItem += 1 }
        // The back and forward buttons move one page at a time, but they are shown only when the
        // caller asks for them.
        binding.pagerControls.visibility =
            if (intent.getBooleanExtra(EXTRA_ENABLE_PAGER_CONTROLS, false)) View.VISIBLE else View.GONE
        binding.navigationHintContainer.visibility = View.GONE
        binding.message.visibility = View.GONE
        // Each emission calls showSession, which hides the progress bar and rebuilds the pages
        // from that session.
        viewModel.getVdpLiveData(intent.getStringExtra(EXTRA_VDP_ID)).observe(this) { showSession(it) }
    }

    private fun showSession(session: NetworkDataRepository.SessionData?) {
        binding.progress.gone()
        viewModel.setVdp(session)
        val category = intent.getStringExtra(EXTRA_FILTER_CATEGORY)
        val list = ArrayList<AdapterEntry<*>>()
        // The category is compared with ==, so when EXTRA_FILTER_CATEGORY is absent, only tags
        // whose category is null are shown.
        if (intent.getBooleanExtra(EXTRA_FOR_INTERIOR, false)) {
            session?.tags?.filter { it.tag().getCategory() == category }?.forEach {
                list.add(ImagePagerViewHolder.createItemWrapper().withData(it.toItem()))
            }
        } else if (category != null) {
            session?.itemsByType?.let {
                with(ResultListBuilder) {
                    list.addSection(this@CarSessionDamageViewerActivity, it, category) { result ->
                        ImagePagerViewHolder.createItemWrapper().withData(result)
                    }
                }
            }
        }
        // A null session or no matching items leaves the adapter empty. Back then sets no result,
        // because onBackPressed checks entryCount.
        if (list.isEmpty()) {
            binding.message.setText(R.string.fyu_cmv_360_unavailable_error)
            binding.message.visibility = View.VISIBLE
            return
        }
        // The builders produce entries of mixed data types, so the list is cast to the adapter's
        // Any-typed entries.
        @Suppress("UNCHECKED_CAST")
        adapter.entries = list as List<AdapterEntry<Any>>
        binding.viewPagerIndicator.numberOfDots = list.size
        // With a model to open on, the pager starts on that result's index. Otherwise it starts at
        // adapter.loopedCount. Both jumps are made without animation.
        val openWith = viewModel.getModel()
        binding.viewPager.setCurrentItem(
            if (openWith != null) adapter.indexOfVdpResult(openWith) else adapter.loopedCount, false
        )
    }

    /**
     * Returns the entry under the current page. An entry whose data is not a VdpResult puts a null
     * extra.
     */
    override fun onBackPressed() {
        if (adapter.entryCount > 0) {
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra(EXTRA_RESULT_CURRENT_ACTIVE, adapter.getEntry(binding.viewPager.currentItem).data as? VdpResult)
            )
        }
        super.onBackPressed()
    }

    /**
     * Damage clicks and fullscreen requests are ignored on this screen.
     */
    override fun onDamageClick(category: String?, vdpResult: VdpResult?) {}

    override fun onFullscreen(vdpResult: VdpResult) {}

    override fun onInteriorFullscreen(vdpResult: VdpResult) {}

    /**
     * A tapped tag moves the pager to that tag's entry with animation.
     */
    override fun onTagClick(tracker: Tag2DTracker) {
        binding.viewPager.setCurrentItem(adapter.indexOfTracker(tracker), true)
    }

    /**
     * Dismissing goes through onBackPressed, so the current entry is still returned.
     */
    override fun onDismiss() {
        onBackPressed()
    }

    /**
     * These intent keys are private, so only this class reads or writes them.
     */
    companion object {
        private const val EXTRA_VDP_ID = "EXTRA_VDP_ID"
        private const val EXTRA_OPEN_WITH = "EXTRA_OPEN_WITH"
        private const val EXTRA_ENABLE_PAGER_CONTROLS = "EXTRA_ENABLE_PAGER_CONTROLS"
        private const val EXTRA_FILTER_CATEGORY = "EXTRA_FILTER_CATEGORY"
        private const val EXTRA_FOR_INTERIOR = "EXTRA_FOR_INTERIOR"
        private const val EXTRA_RESULT_CURRENT_ACTIVE = "EXTRA_RESULT_CURRENT_ACTIVE"
    }
}
