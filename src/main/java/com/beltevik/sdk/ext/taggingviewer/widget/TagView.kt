package com.beltevik.sdk.ext.taggingviewer.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.coroutines.CoroutineErrorHandlers
import com.beltevik.sdk.common.util.ViewerUtils
import com.beltevik.sdk.ext.taggingviewer.R
import com.beltevik.sdk.ext.taggingviewer.widget.internal.audio.AudioTagPresenter
import com.beltevik.sdk.ext.taggingviewer.widget.internal.audio.TagViewPresenter
import com.beltevik.sdk.ext.taggingviewer.widget.internal.audio.VideoTagView
import com.beltevik.sdk.ext.taggingviewer.widget.internal.photoview.PhotoView
import com.beltevik.sdk.ext.taggingviewer.widget.internal.utils.loadImage
import com.beltevik.sdk.ext.ui.applyCardLook
import com.beltevik.sdk.ext.ui.removeCardLook
import com.beltevik.sdk.ext.utils.animateVisible
import com.beltevik.sdk.ext.utils.asFileOrNull
import com.beltevik.sdk.ext.utils.getThemeColor
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.loadWebsite
import com.beltevik.sdk.ext.utils.visible
import com.beltevik.sdk.viewer.internal.billboard.BillboardOverlay
import com.beltevik.sdk.viewer.internal.tags.model.Tag2
import com.beltevik.sdk.viewer.internal.tags.model.Tag2DTracker
import com.beltevik.sdk.viewer.view.FyuseView
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proguard.KeepName
import proguard.KeepPublic

/**
 * A view that can load fuse and display them in a card-liked design.
 * You can decide what you want to be loaded by ensuring that metadata is included with
 * the [com.beltevik.sdk.ext.taggingviewer.widget.TagView].
 */
@KeepName
@KeepPublic
open class TagView : ConstraintLayout, CoroutineScope {

    companion object {
        private const val TAG = "TagView"
        private const val RETRY_DELAY_MS = 250L
    }

    private var wasDetached = false
    internal var tag: Tag2? = null

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    internal var loadFully = false

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    internal var autoPlay = false

    private var externalClickListener: OnClickListener? = null
    private var loadJob: Job? = null

    /**
     * An object which will be producing [BillboardOverlay]s for the [FyuseView]s
     * created by [createFyuseView].
     */
    var tagProducer: ((String, Tag2DTracker) -> BillboardOverlay)? = null

    var customScaleType: ImageView.ScaleType? = null

    /**
     * controls whether the TagView is to be fixed or adjustable size.
     * TagView is adjustable size by default
     */
    private var fillScreen = false

    private val fuseLoader = TagViewPresenter(this)
    private val videoLoader = VideoTagView(this)
    private val imageLoader = AudioTagPresenter(this)

    var photoViewEnabled = true
        set(value) {
            photoView.isEnabled = value
            field = value
        }

    private val supervisorJob = SupervisorJob()

    /**
     * The color that will be applied to the progress bar
     */
    var progressBarColor: ColorStateList = ColorStateList.valueOf(context.getThemeColor(R.attr.colorOnSurface))
        set(v) {
            field = v
            progressBar.indeterminateTintList = v
        }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    internal lateinit var progressBar: ProgressBar

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    internal lateinit var photoView: PhotoView

    /**
     * Controls the card style mode.
     * By default it's enabled, meaning that you can load
     * images or videos inside a card. You can use this feature for any type.
     * When it's disabled the immersive background color is used instead.
     */
    var enableCardLook: Boolean = true
        set(value) {
            field = value
            applyCardLook(value)
        }

    /**
     * The color that is currently applied to background
     */
    var defaultPlaceHolderColor = context.getThemeColor(R.attr.colorPrimary)
        set(value) {
            field = value
            // photoView takes this color only in card look. Otherwise it keeps the immersive
            // background, while the fuse loader always takes the new color.
            if (enableCardLook) {
                photoView.setBackgroundColor(value)
            }
            fuseLoader.backgroundColor = value
        }

    /**
     * null and unknown types give null, and a File is passed through. A String without "http" is
     * resolved to a file or null, and any other String is kept as a URL.
     */
    private object FileResolver : (Any?) -> Any? {
        override fun invoke(any: Any?): Any? = when {
            any == null -> null
            any is File -> any
            any is String && !any.contains("http") -> any.asFileOrNull()
            any is String -> any
            else -> null
        }
    }

    constructor(context: Context) : super(context) {
        init(context, null, -1)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, -1)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs, defStyleAttr)
    }

    /**
     * Property initializers and this block run before any constructor body, so progressBar and
     * photoView are assigned before init() uses them. progressBarColor is declared above this
     * block, so its theme color is already set when it is read here.
     */
    init {
        with(ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge)) {
            id = R.id.tagViewProgressBar
            isIndeterminate = true
            indeterminateTintList = progressBarColor
            indeterminateTintMode = PorterDuff.Mode.SRC_IN
            progressBar = this
        }

        with(PhotoView(getContext())) {
            id = R.id.tagViewPhotoView
            visibility = GONE
            adjustViewBounds = true

            // Giving photoViewEnabled its first value does not run its setter, so the enabled
            // state is copied here once.
            isEnabled = photoViewEnabled
            photoView = this
        }
    }

    private fun complete(
        savedInstanceState: Bundle?,
        hasRetried: Boolean = false
    ) {
        try {
            val tag = this.tag
            // The content URL wins unless it is blank; only then is the content file used. suspendLoad's
            // preview lookup tries the content file first.
            val path = (tag?.getContent()?.takeIf {
                it.isNotBlank()
            } ?: tag?.getContentFile())
            if (tag == null || path == null) {
                DLog.error(TAG, "The path or tag was null")
                showError()
                return
            }
            // These are substring checks, not prefix checks. Any path containing "http" anywhere
            // stays a String, and any other path with a '/' or '\\' becomes a File. For example,
            // "C:\\a.mp4" becomes a File and "abc" stays a String.
            val file: Any = when {
                path.contains("http") -> path
                path.contains('/') || path.contains('\\') -> File(path)
                else -> path
            }

            // 3: fyuse, 4: video, 5: audio
            when (tag.getType()) {
                3 -> fuseLoader.loadTag(
                    tag = tag,
                    path = path,
                    targetPath = file,
                    savedInstanceState = savedInstanceState
                )
                4 -> videoLoader.loadTag(
                    tag = tag,
                    path = path,
                    targetPath = file,
                    savedInstanceState = savedInstanceState
                )
                5 -> imageLoader.loadTag(
                    tag = tag,
                    path = path,
                    targetPath = file,
                    savedInstanceState = savedInstanceState
                )
                else -> progressBar.gone()
            }
        } catch (exception: Exception) {
            DLog.error(TAG, "Failed to complete with: ${exception.message}")
            exception.printStackTrace()
            // A failure is retried once, 250 ms later, after resetting only the video and image
            // loaders. A second failure shows the error placeholder.
            if (!hasRetried) {
                videoLoader.reset()
                imageLoader.reset()
                // The retry runs in this view's scope, so reset() and detaching cancel it while it
                // is still waiting.
                launch(Dispatchers.Main) {
                    delay(RETRY_DELAY_MS)
                    complete(savedInstanceState, true)
                }
            } else {
                showError()
            }
        }
    }

    /**
     * apply card-look to tagview or it's children
     */
    private fun applyCardLook(cardLook: Boolean) {
        fuseLoader.setCardStyle(cardLook)
        videoLoader.setCardStyle(cardLook)
        imageLoader.setCardStyle(cardLook)
        if (cardLook) {
            photoView.setBackgroundColor(defaultPlaceHolderColor)
            photoView.applyCardLook()
        } else {
            // Without card look, the placeholder color is replaced by the theme's immersive
            // background.
            photoView.setBackgroundColor(context.getThemeColor(R.attr.colorImmersiveBackground))
            photoView.removeCardLook()
        }
    }

    private suspend fun suspendLoad(
        tag: Tag2,
        loadFully: Boolean = false,
        autoPlay: Boolean = false,
        savedInstanceState: Bundle? = null
    ) {
        withContext(Dispatchers.Main) {
            // The tag and flags are stored before any suspension, so reattaching can reload this
            // tag even if this load was cancelled part way.
            this@TagView.tag = tag
            this@TagView.loadFully = loadFully
            this@TagView.autoPlay = autoPlay
            progressBar.visibility = View.VISIBLE
            // File lookups run on the IO dispatcher. The result is used back on Main.
            var tagLocalPathOrUrl = withContext(Dispatchers.IO) {
                tag.getContentFile().asFileOrNull() ?: FileResolver(tag.getContent())
            }
            /*
              / Check whether the tag has a preview
             */
            val preview = withContext(Dispatchers.IO) {
                FileResolver(tag.getContentImage())
            }
            // A fyuse with no preview but a non-blank remote URL shows its thumbnail URL instead
            // of the resolved path.
            if (preview == null) {
                val remoteUrl = tag.getContent()
                if (tag.getType() == 3) {
                    tagLocalPathOrUrl = when {
                        remoteUrl.isNullOrBlank() -> tagLocalPathOrUrl
                        else -> ViewerUtils.getThumbnailURL(tag.getContent())
                    }
                }
            }

            /*
             / Links only show a placeholder, any other tag shows its preview image,
             / or the image found from its path or url, before it is loaded.
            */
            if (2 == tag.getType()) {
                photoView.setImageDrawable(
                    AppCompatResources.getDrawable(
                        context,
                        R.drawable.fyu_placeholder_link
                    )
                )
                photoView.scaleType = ImageView.ScaleType.CENTER_CROP
                photoView.setZoomable(false)
                photoView.visibility = View.VISIBLE
                // Link tags (type 2) fall to the else branch of complete(), which only hides the
                // progress bar.
                complete(savedInstanceState)
            } else {
                photoView.animateVisible()
                photoView.setZoomable(true)
                photoView.scaleType = customScaleType ?: ImageView.ScaleType.FIT_CENTER
                // The tag itself is loaded only after the preview image loads. If the preview
                // fails, the error placeholder is shown and complete() never runs. errorTag
                // records which of the two happened.
                photoView.loadImage(preview ?: tagLocalPathOrUrl) {
                    error(R.drawable.fyu_not_found)
                    listener(onError = { _, throwable ->
                        photoView.setTag(R.id.errorTag, true)
                        DLog.error(TAG, "Failed to load preview ${throwable.message}")
                        throwable.printStackTrace()
                        showError()
                    }, onSuccess = { _, _ ->
                        photoView.requestLayout()
                        photoView.setTag(R.id.errorTag, false)
                        complete(savedInstanceState)
                    })
                }
            }
        }
    }

    /**
     * A convenience method that provides an instance of the current fyuse view.
     * @return an instance of the currently creating fyuse view. A new one, for each call.
     */
    open fun createFyuseView(): FyuseView {
        val newView = TaggableRemoteFyuseView(context)
        // The producer is copied when the view is created. Changing tagProducer later does not
        // affect views already made.
        tagProducer?.let { producer -> newView.setTagProducer(producer) }
        return newView
    }

    /**
     * The icon or drawable that is applied when an audio tag is playing.
     */
    fun getAudioActiveDrawable(): Drawable? =
        imageLoader.audioControl.activeDrawable

    /**
     * A new context is built on each read, but they all share one SupervisorJob. So one failed
     * child does not cancel the others, and cancelChildren() leaves the scope usable for later
     * loads.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + supervisorJob + CoroutineErrorHandlers.exceptionHandler

    /**
     * Hides this [TagView].
     */
    fun hide() {
        fuseLoader.hide()
        videoLoader.hide()
        imageLoader.hide()
        photoView.gone()
        progressBar.gone()
    }

    fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        /**
         * Read data from attrs and style
         */
        var enableCardLook = this.enableCardLook
        attrs?.let {
            val typedArray =
                context.obtainStyledAttributes(it, R.styleable.TagView, defStyleAttr, -1)
            videoLoader.fullScreen =
                typedArray.getBoolean(
                    R.styleable.TagView_wrappedVideoViewHeight,
                    videoLoader.fullScreen
                )

            fillScreen = typedArray.getBoolean(
                R.styleable.TagView_fillScreen,
                fillScreen
            )
            enableCardLook =
                typedArray.getBoolean(R.styleable.TagView_enableCardLook, enableCardLook)
            typedArray.recycle()
        }

        // The order of adding children sets the drawing order: fuse and video views are drawn
        // below photoView, the image loader's views above it, and the progress bar on top of all.
        fuseLoader.attachViews(fillScreen)
        videoLoader.attachViews(fillScreen)

        // if fillScreen = true, the photoView wrapped in TagView has width and height = match_parent
        // else width and height = wrap_content
        val wrapContentMatchParent = if (fillScreen) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        addView(photoView, wrapContentMatchParent, wrapContentMatchParent)

        imageLoader.attachViews(fillScreen)
        addView(progressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        /**
         * set constraints
         */
        ConstraintSet().also { constraintSet ->
            constraintSet.clone(this)
            fuseLoader.applyHeightConstraint(constraintSet)
            videoLoader.applyHeightConstraint(constraintSet)
            imageLoader.applyHeightConstraint(constraintSet)

            with(constraintSet) {
                connect(R.id.tagViewPhotoView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(R.id.tagViewPhotoView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(R.id.tagViewPhotoView, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(R.id.tagViewPhotoView, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            with(constraintSet) {
                connect(R.id.tagViewProgressBar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(R.id.tagViewProgressBar, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(R.id.tagViewProgressBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(R.id.tagViewProgressBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
            constraintSet.applyTo(this)
            photoView.adjustViewBounds =
                !fillScreen // only adjust the bounds of photoView when it wraps its content
        }

        /**
         * React on attributes
         */
        this.enableCardLook = enableCardLook
        fuseLoader.backgroundColor = defaultPlaceHolderColor
        clipToPadding = false
    }

    /**
     * Loads the given [Tag2]. The loading might not be completed immediately,
     * since the view will follow a series or sanity checks before attempting to load the
     * tag. If [loadFully] is set to true, the tag will attempt to load
     * the tag fully.
     */
    fun load(
        tag: Tag2,
        loadFully: Boolean = false,
        autoPlay: Boolean = false,
        savedInstanceState: Bundle? = null
    ) {
        // The error flag is cleared, and the previous load job is cancelled. This stops an older
        // load from showing its tag over this one.
        photoView.setTag(R.id.errorTag, null)
        loadJob?.cancel()
        loadJob = launch {
            suspendLoad(tag, loadFully, autoPlay, savedInstanceState)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Detaching cancels coroutines and resets the loaders, so the last tag is loaded again on
        // reattach, without the saved state. A first attach loads nothing.
        if (wasDetached) {
            wasDetached = false
            tag?.let { load(it, loadFully, autoPlay) }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasDetached = true
        // Only the children are cancelled. Cancelling the scope itself would stop every later
        // load.
        coroutineContext.cancelChildren()
        fuseLoader.reset()
        videoLoader.reset()
        imageLoader.reset()
    }

    /**
     * Saves the current state for this view into [outState].
     * Call this function from
     * [androidx.appcompat.app.AppCompatActivity.onSaveInstanceState] and similar functions.
     */
    fun onSaveInstanceState(outState: Bundle) {
        fuseLoader.saveState(outState)
        videoLoader.saveState(outState)
        imageLoader.saveState(outState)
    }

    /**
     * Resets this [TagView]
     */
    fun reset() {
        // Coroutines are cancelled before the tag is cleared, so a running load cannot restore
        // state after the reset.
        coroutineContext.cancelChildren()
        tag = null
        fuseLoader.reset()
        videoLoader.reset()
        imageLoader.reset()
        hide()
    }

    /**
     * The icon or drawable that is applied when an audio tag is playing.
     */
    fun setAudioActiveDrawable(value: Drawable?) {
        imageLoader.audioControl.activeDrawable = value
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        externalClickListener = listener
        // The same wrapper is set on every child and on this view, so a click anywhere follows one
        // rule. With no tag set, a click does nothing. The external listener is read at click
        // time, not when the wrapper is built.
        val clickListener = OnClickListener { view ->
            tag?.let {
                // links open their website, every other tag is passed to the external listener
                when (it.getType()) {
                    2 -> {
                        // A link with a blank URL ignores the click and is not passed to the
                        // external listener.
                        if (!it.getContent().isNullOrBlank()) {
                            view.context.loadWebsite(it.getContent())
                        }
                    }
                    else -> externalClickListener?.onClick(view)
                }
            }
        }
        fuseLoader.setClickListener(clickListener)
        videoLoader.setClickListener(clickListener)
        imageLoader.setClickListener(clickListener)
        photoView.setOnClickListener(clickListener)
        super.setOnClickListener(clickListener)
    }

    /**
     * if enabled, the [FyuseView] enforces the fyuse's aspect ratio.
     */
    fun setEnforceFyuseViewAspectRatio(enforce: Boolean) {
        fuseLoader.setAspectEnforced(enforce)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // Only GONE hides the children explicitly; INVISIBLE leaves their state as it is.
        if (visibility == GONE) {
            hide()
        }
    }

    /**
     * Displays the error placeholder in the photo view.
     */
    internal fun showError() {
        fuseLoader.hide()
        videoLoader.hide()
        imageLoader.hide()
        progressBar.gone()
        photoView.apply {
            setImageDrawable(
                AppCompatResources.getDrawable(
                    context,
                    R.drawable.fyu_not_found
                )
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            setZoomable(false)
            visible()
        }
    }
}
