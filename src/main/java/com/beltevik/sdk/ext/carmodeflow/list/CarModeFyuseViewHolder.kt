/*
 * Binds one recording item of the car-mode list: it either shows a saved capture file or, when
 * there is none, an add button. Construction inflates the layout, sets the view's aspect ratio and
 * horizontal guidelines from the view model's aspect and the screen orientation, and prepares the
 * viewer. Each bind reads the processing result from ProcessViewModel. That result decides whether
 * the file gets only a decoded thumbnail or a full viewer load with tags, and whether the issue
 * overlay appears. Thumbnail decoding runs in a coroutine launched on the holder's own scope.
 */
package com.beltevik.sdk.ext.carmodeflow.list

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import androidx.constraintlayout.widget.ConstraintLayout
import com.beltevik.sdk.camerax.camera.ImageAspect
import com.beltevik.sdk.common.ext.util.FyuseUtils
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.carmodeflow.internal.model.IdentifiedValue
import com.beltevik.sdk.ext.carmodeflow.overlay2.TagTextOverlay
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.ProcessViewModel
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.applyConstraintSet
import com.beltevik.sdk.ext.utils.getThemeTintedVectorDrawable
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.setTextResetCompound
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.RequestListener
import com.beltevik.sdk.viewer.ext.localfyuse.LocalFyuseView
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository
import com.beltevik.sdk.viewer.internal.view.AspectRatioSizeListener
import com.google.android.material.button.MaterialButton
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so instances come only from create, which supplies the inflated
 * layout and both view models.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class CarModeFyuseViewHolder private constructor(
    view: View,
    private val viewModel: CarModeFlowViewModel,
    private val processViewModel: ProcessViewModel,
) : CoroutineViewHolder(view), PayloadBinder<CarModeFyuseViewHolder.ItemModel> {

    companion object {

        const val VIEW_TYPE = 1

        fun create(
            parent: ViewGroup,
            viewModel: CarModeFlowViewModel,
            processViewModel: ProcessViewModel,
        ): CarModeFyuseViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // attachToRoot is false because the list adds the item view to the parent itself.
            val view = inflater.inflate(R.layout.carmode_list_item_fyuse, parent, false)
            return CarModeFyuseViewHolder(view, viewModel, processViewModel)
        }

        /**
         * The returned value is tagged with VIEW_TYPE (1), the same constant this holder declares.
         */
        fun createStateHolder(): IdentifiedValue<ItemModel> {
            return IdentifiedValue(VIEW_TYPE)
        }
    }

    @WorkerThread
    class ItemModel(
        var fyuse: File?,
        var tagRepository: TagRepository?,
        var viewIssueListener: View.OnClickListener
    )

    private val container: ConstraintLayout = view.findViewById(R.id.cm_item_container)
    private val fyuseView: LocalFyuseView = view.findViewById(R.id.cm_fyuse_view)
    private val button: MaterialButton = view.findViewById(R.id.cm_button)
    private val errorOverlay: View = view.findViewById(R.id.carMode_errorOverlay)
    private val errorMessage: TextView = view.findViewById(R.id.carMode_errorMessage)
    private val errorIssueButton: Button = view.findViewById(R.id.carMode_errorViewIssue)

    init {
        /**
         * Landscape example: with ASPECT_16x9 the guidelines sit at 0.2 and 0.8, so the view spans
         * the middle 60% of the width. Any other aspect gives 0.3 to 0.7, which is 40%. In
         * portrait both aspects span the full width.
         */
        container.applyConstraintSet { with(it) {
            // Apply the aspect ratio to the LocalFyuseView.
            val start: Float
            val end: Float
            if (viewModel.aspect == ImageAspect.ASPECT_16x9) {
                setDimensionRatio(R.id.cm_fyuse_view, "16:9")
                start = 0.2f
                end = 0.8f
            } else {
                setDimensionRatio(R.id.cm_fyuse_view, "4:3")
                start = 0.3f
                end = 0.7f
            }

            // Left and right align the view.
            val displayMetrics = view.context.resources.configuration
            if (displayMetrics.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setGuidelinePercent(R.id.guideline_start, 0f)
                setGuidelinePercent(R.id.guideline_end, 1f)
            } else {
                setGuidelinePercent(R.id.guideline_start, start)
                setGuidelinePercent(R.id.guideline_end, end)
            }
        } }

        fyuseView.setTagProducer { text, tracker ->
            TagTextOverlay(text, tracker)
        }
        fyuseView.setAspectRatioController(AspectRatioSizeListener)
        /**
         * Ratio enforcement stays off until bind receives a file and turns it on.
         */
        fyuseView.setEnforceAspectRatio(false)
        /**
         * Taps on the viewer are forwarded to the item root, so one click listener on itemView
         * serves the whole item.
         */
        fyuseView.setOnClickListener { view.callOnClick() }
        fyuseView.applyCardLook()
    }

    private val plusIcon = InsetDrawable(
        view.context.getThemeTintedVectorDrawable(R.drawable.fyu_ico_plus, R.attr.colorOnPrimary),
        view.context.dpToPixel(32)
    )

    /**
     * Payloads are ignored; every call rebinds all views from data and the current processing
     * state.
     */
    override fun bind(data: ItemModel, payloads: List<Any>) {
        // Only load the full Fyuse once processing has succeeded; until then show its thumbnail.
        val job = processViewModel.result.value
        // A null result counts as not successful, so the item falls back to the thumbnail path.
        val fake = job?.isSuccess == true

        // If this is a Fyuse, then bind the file.
        if (data.fyuse != null) {
            button.gone()
            fyuseView.setEnforceAspectRatio(true)
            if (!fake) {
                // The thumbnail is decoded on Dispatchers.IO; after withContext returns,
                // setThumbnail runs back on the launch's context.
                launch {
                    fyuseView.setThumbnail(withContext(Dispatchers.IO) {
                        FyuseUtils.getThumbnail(data.fyuse)
                    })
                }
            } else {
                FyuseViewer
                    .with(itemView.context)
                    .load(data.fyuse)
                    .listener(object : RequestListener {
                        override fun onLoadFailed(e: FyuseException?, model: Any?): Boolean {
                            return false
                        }

                        override fun onProgress(progress: Int) {
                        }

                        override fun onResourceReady(model: Any?): Boolean {
                            // Tags are attached only after the viewer reports the resource ready;
                            // tagRepository may be null here.
                            fyuseView.bindTags(data.tagRepository, true)
                            return false
                        }
                    })
                    .into(fyuseView)
            }
        } else {
            // With no file, the placeholder is cleared and the button is shown; the button
            // forwards its clicks to itemView just like the viewer does.
            fyuseView.setPlaceholder(null as Drawable?)
            button.visible()
            button.setOnClickListener { itemView.callOnClick() }
        }

        // Show the issue overlay when processing succeeded and files were reported.
        if (processViewModel.getFiles().value != null) {
            if (fake) {
                errorOverlay.visibility = View.VISIBLE
                errorMessage.setTextResetCompound(R.string.fyu_recording_issue_with_capture)
                errorIssueButton.setOnClickListener(data.viewIssueListener)
            } else {
                errorOverlay.visibility = View.GONE
            }
        } else {
            errorOverlay.visibility = View.GONE
        }
    }

}
