/*
 * Wraps a MaterialButton so that a capture screen can drive it through recording states while a
 * separate protected mode overrides it. The state property picks text resources and calls
 * applyLayout, applyRecordingLayout or the shared applySmallLayout, which set padding, icon, size
 * and background. The overrides of setText, setEnabled and setAlpha record what callers ask for
 * and apply it only outside protected mode. The protected setter writes through super so those
 * records survive, and puts them back when the mode ends. One listener installed in the
 * constructor picks the protected or the regular callback at click time.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.widget

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.annotation.RestrictTo
import androidx.appcompat.content.res.AppCompatResources
import com.beltevik.sdk.ext.taggingcapture.R
import com.beltevik.sdk.ext.utils.updateMargin
import com.google.android.material.button.MaterialButton
import proguard.KeepName

/**
 * A Button that, while in protected mode, routes clicks to [protectedClickListener] instead of
 * the regular click listener.
 *
 * In this mode, the button will show [protectedText] and stays enabled and fully opaque.
 *
 * The button has also a secondary 'styling' mode if indicated with the "small" attribute.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
class ProtectedRecordingButton : MaterialButton {
    /**
     * Turning protection on forces the button enabled and opaque and shows protectedText. Turning
     * it off restores the enabled state, alpha and background last requested. The super calls skip
     * the overrides, so the stored values are not overwritten.
     */
    var `protected` = false
        set(value) {
            // Example: not small, protectedText null, normalText "Record" means turning protection
            // on still shows "Record". In small mode the label is always empty.
            val newText = when {
                small -> ""
                value -> protectedText ?: normalText
                else -> normalText
            }

            super.setText(newText, null)

            if (!value) {
                super.setEnabled(requestedEnabled)
                super.setAlpha(requestedAlpha)
                savedBackground?.let { background = it }
            } else {
                super.setEnabled(true)
                super.setAlpha(1f)
                if (small) {
                    super.setBackgroundResource(R.drawable.fyu_btn_capture_activate)
                }
            }
            field = value
        }

    /**********************************************
     * Attributes
     **********************************************/

    private var small = false
    /**
     * Text last passed to setText, kept so that the protected setter can show it again.
     */
    private var normalText: CharSequence? = null
    var protectedText: CharSequence? = null
    var smallBackgroundTintList: ColorStateList? = null
    /**
     * Background chosen by the small layouts. Protected small mode swaps in another drawable, and
     * this one is put back when protection ends. It is null until a small layout has run.
     */
    private var savedBackground: Drawable? = null
    var protectedClickListener: OnClickListener? = null
    private var clickListener: OnClickListener? = null
    /**
     * Enabled state and alpha last asked for by callers, applied again when protection ends.
     */
    private var requestedEnabled = true
    private var requestedAlpha = 1f
    /**
     * Stops the extra top and bottom keyline margin from adding up when the small layout is
     * applied again on later state changes.
     */
    private var keylineApplied = false

    /**
     * Text resource to be set in RECORDING state
     */
    var recordingText: Int? = null

    /**
     * Text resource to be set in PENDING, IDLE and DISABLED states
     */
    var idleText: Int? = null
    /**********************************************
     * Initialization
     **********************************************/

    // Simple constructor to use when creating a view from code.
    constructor(context: Context) : this(context, null)

    // Constructor that is called when inflating a view from XML.
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.materialButtonStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Only the small flag is read from XML, so a button built in code always uses the regular
        // style.
        if (attrs != null) {
            val attributes: TypedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.ProtectedRecordingButton,
                0,
                0
            )

            small = attributes.getBoolean(
                R.styleable.ProtectedRecordingButton_small,
                small
            )

            attributes.recycle()
        }

        // This is the only listener really attached. setOnClickListener below just stores its
        // callback, so this dispatcher stays in place and uses the current protected flag to
        // choose which callback runs. If that callback is missing, the click does nothing.
        super.setOnClickListener {
            val theButton = this@ProtectedRecordingButton
            val listener = if (theButton.`protected`) {
                theButton.protectedClickListener ?: return@setOnClickListener
            } else {
                theButton.clickListener ?: return@setOnClickListener
            }
            listener.onClick(it)
        }
    }

    /**********************************************
     * Methods
     **********************************************/

    enum class State {
        PENDING, IDLE, RECORDING, PROCESSING, DISABLED
    }

    private fun applySmallLayout(view: MaterialButton) {
        // This goes through the overridden setText, so normalText becomes empty as well. Small
        // mode shows no text anyway.
        view.text = ""
        view.setPadding(0, 0, 0, 0)
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        view.compoundDrawablePadding = 0

        // set capture dimension
        val params = view.layoutParams
        // Width and height use the same dimension, which gives a square button.
        params.width =
            resources.getDimensionPixelSize(R.dimen.fyu_small_recording_button_dimension)
        params.height =
            resources.getDimensionPixelSize(R.dimen.fyu_small_recording_button_dimension)

        updateMargin {
            // the extra keyline margin is applied only once
            if (!this@ProtectedRecordingButton.keylineApplied) {
                topMargin += resources.getDimensionPixelSize(R.dimen.keyline_2_5)
                bottomMargin += resources.getDimensionPixelSize(R.dimen.keyline_2_5)
                keylineApplied = true
            }
        }
        // Reassigning the params makes the new size and margins take effect.
        view.layoutParams = params

        view.backgroundTintList = smallBackgroundTintList
    }

    private fun applyLayout(view: MaterialButton, enable: Boolean) {
        if (!small) {
            view.setPadding(
                view.resources.getDimensionPixelSize(R.dimen.keyline_6),
                view.paddingTop,
                view.resources.getDimensionPixelSize(R.dimen.keyline_6),
                view.paddingBottom
            )
            view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            view.compoundDrawablePadding = 0

            val params = view.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams = params
        } else {
            applySmallLayout(view)
            view.setBackgroundResource(R.drawable.fyu_btn_capture)
            // Remembered so that the protected setter can restore this drawable later.
            savedBackground = view.background
        }

        view.textSize = 16f

        // These go through the overrides, so under protection they only update the requested
        // values.
        view.alpha = 1f
        view.isEnabled = enable
    }

    private fun applyRecordingLayout(view: MaterialButton) {
        if (!small) {
            // The left padding is smaller than the right, leaving room for the recording icon set
            // as the left compound drawable.
            view.setPadding(
                view.resources.getDimensionPixelSize(R.dimen.keyline_2),
                view.paddingTop,
                view.resources.getDimensionPixelSize(R.dimen.keyline_6),
                view.paddingBottom
            )
            view.setCompoundDrawablesWithIntrinsicBounds(
                AppCompatResources.getDrawable(view.context, R.drawable.fyu_ico_rec_round),
                null,
                null,
                null
            )
            view.compoundDrawablePadding =
                view.resources.getDimensionPixelSize(R.dimen.keyline_4)

            val params = view.layoutParams
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams = params
        } else {
            applySmallLayout(view)
            view.setBackgroundResource(R.drawable.fyu_btn_captureing)
            savedBackground = view.background
        }

        view.alpha = 1f
        view.isEnabled = true
    }

    override fun setAlpha(alpha: Float) {
        // Remember the requested alpha, so that we could restore it when protected mode is turned off.
        this.requestedAlpha = alpha

        if (!`protected`) {
            super.setAlpha(alpha)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        // Remember the requested enabled state, so that we could restore it when protected mode is turned off.
        this.requestedEnabled = enabled

        if (!`protected`) {
            super.setEnabled(enabled)
        }
    }

    /**
     * Only stores the callback, which the dispatcher from the constructor calls outside protected
     * mode. Passing null silences those clicks, but the view stays clickable.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        this.clickListener = l
    }

    /**
     * Records the requested text, then shows empty text when small. When protected it shows
     * protectedText, or the given text if that is null. Otherwise it shows the text itself.
     */
    override fun setText(text: CharSequence?, type: BufferType?) {
        this.normalText = text

        super.setText(
            when {
                small -> ""
                `protected` -> protectedText ?: text
                else -> text
            }, type
        )
    }

    /**
     * Each state sets text from idleText or recordingText, when given, and applies a layout. IDLE,
     * RECORDING and DISABLED return early. PENDING and PROCESSING fall through to the final
     * disable, so PENDING ends disabled at alpha 0.2 even though applyLayout enabled it.
     * PROCESSING dims to 0.5 and disables while keeping the current text and layout.
     */
    var state: State = State.PENDING
        set(state) {
        field = state
        when (state) {
            State.PENDING -> {
                // pending capture, button is dimmed and disabled
                idleText?.let { this.setText(it) }
                applyLayout(this, true)
                this.alpha = 0.2f
            }
            State.IDLE -> {
                // capture not yet started, button shall be sensitive and allow user to start recording
                idleText?.let { this.setText(it) }
                applyLayout(this, true)
                return
            }
            State.RECORDING -> {
                recordingText?.let { this.setText(it) }
                applyRecordingLayout(this)
                return
            }
            State.PROCESSING -> this.alpha = 0.5f
            State.DISABLED -> {
                idleText?.let { this.setText(it) }
                applyLayout(this, false)
                return
            }
        }
        // Reached only from PENDING and PROCESSING. Under protection this only records the
        // request.
        this.isEnabled = false
        }
}
