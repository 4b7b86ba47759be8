/*
 * Shows a list of Choice items in a bottom sheet and reports which one the user tapped. Navigation
 * args supply the items, disabled items, highlighted action, title and result key, while the raw
 * arguments bundle supplies the request code and extra data for the result Intent. A tap publishes
 * the choice as a fragment result under args.key and also hands it, with RESULT_OK, to the target
 * fragment or to a ResultingActivity; any other dismissal reports RESULT_CANCELED. When a title is
 * set and the list is long, the sheet gets a peek height and slides the app bar in as it nears
 * full expansion.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.RestrictTo
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.beltevik.sdk.ext.taggingcapture.internal.model.Choice
import com.beltevik.sdk.ext.ui.setOnProtectedSingleClickListener
import com.beltevik.sdk.ext.ui.tintNavigationIcon
import com.beltevik.sdk.ext.ui.toCloseNavigationIcon
import com.beltevik.sdk.ext.utils.dpToPixel
import com.beltevik.sdk.ext.utils.gone
import com.beltevik.sdk.ext.utils.updateMargin
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import proguard.KeepName
import com.beltevik.sdk.ext.taggingcapture.R

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
@KeepName
internal class ActionDialogFragment : BottomSheetDialogFragment() {

    private val args by navArgs<ActionDialogFragmentArgs>()

    var requestCode: Int = 0

    var items: List<Choice>? = null
    var disabledItems: List<Choice>? = null

    var action: Choice? = null
    @ColorInt
    var actionColor: Int = 0

    @StringRes
    var titleRes: Int = 0

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView
    private var recyclerPaddingBottom = 0
    /**
     * Set once a tap has already reported a result, so that onDismiss does not also report a
     * cancellation.
     */
    private var choiceDelivered = false

    lateinit var resultIntent: Intent
    lateinit var argData: Bundle

    init {
        // The style has to be in place before the dialog is created, so it is set at construction
        // rather than later in the lifecycle.
        setStyle(STYLE_NORMAL, R.style.FyuTheme_Light_DialogFragment)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requireArguments().apply {
            requestCode = getInt(REQUEST_CODE_ARG)
            // A missing ARG_DATA bundle becomes an empty one, so resultIntent always exists and
            // carries whatever extras the caller passed along with the chosen item.
            argData = getBundle(ARG_DATA) ?: Bundle()
            resultIntent = Intent().putExtras(argData)
            // Generic types are erased, so these safe casts only check for a List; anything else
            // gives null, which the adapter shows as an empty list.
            items = args.items as? List<Choice>
            disabledItems = args.disabled as? List<Choice>
            action = args.action
            actionColor = args.actionColor
            titleRes = args.title
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).also {
            it.setOnShowListener { dialogInterface ->
                (dialogInterface as BottomSheetDialog).behavior.apply {
                    // The sheet opens half expanded, and skipCollapsed makes a downward drag from
                    // the expanded states go straight to hidden rather than stopping at the peek
                    // height.
                    state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    skipCollapsed = true

                    if (titleRes == 0) return@apply

                    // A sheet with no title, or a list of up to SHORT_LIST_SIZE (8) items, keeps
                    // the default peek height and gets no slide animation.
                    if ((items?.size ?: 0) <= SHORT_LIST_SIZE) return@apply

                    peekHeight = requireContext().dpToPixel(PEEK_HEIGHT_DP.toInt())

                    addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onSlide(bottomSheet: View, slideOffset: Float) {

                            // Over the last 20% of the slide the app bar moves in and pushes the list down.
                            val delta = 0.8
                            val p = slideOffset.toDouble()

                            // Maps the last 0.2 of the offset onto 0..1. At an offset of 0.9,
                            // delayed is (0.9 - 0.8) * 5 = 0.5, so the app bar sits half its
                            // height above the top and the list is pushed down by half that
                            // height. At 1.0 the bar is fully in view and the list moves down by
                            // the bar's whole height.
                            val delayed = (p - delta) * 5

                            when {
                                p > delta -> {

                                    appBarLayout.y = (-appBarLayout.height * (1 - delayed)).toFloat()
                                    recyclerView.y = (appBarLayout.height * delayed).toFloat()
                                }
                                else -> {
                                    // At or below 0.8 the bar is parked fully above the sheet and
                                    // the list stays at the top.
                                    appBarLayout.y = -appBarLayout.height.toFloat()
                                    recyclerView.y = 0f
                                }
                            }
                        }

                        override fun onStateChanged(bottomSheet: View, newState: Int) {}
                    })
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fyu_dialog_fragment_choice, container, false)
    }

    /**
     * This runs on every dismissal. RESULT_CANCELED is reported only when no choice was delivered
     * and the activity is not changing configuration.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (!choiceDelivered && activity?.isChangingConfigurations != true) {
            deliverResult(requestCode, Activity.RESULT_CANCELED)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        appBarLayout = view.findViewById(R.id.appBarLayout)
        // With no outline provider the app bar casts no elevation shadow.
        appBarLayout.outlineProvider = null
        toolbar = view.findViewById(R.id.toolbar)
        if (titleRes != 0) {
            toolbar.setTitle(titleRes)
            toolbar.toCloseNavigationIcon()
            toolbar.tintNavigationIcon(R.attr.colorOnBackground)
            toolbar.setNavigationOnClickListener {
                dismiss()
            }
        }
        else appBarLayout.gone()

        recyclerView = view.findViewById(R.id.choices)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = ChoiceAdapter(items, disabledItems, action, actionColor)

        recyclerPaddingBottom = recyclerView.paddingBottom

        if (titleRes != 0) {
            // Posted so that the toolbar has been measured first; before layout its height is
            // still 0.
            toolbar.post {
                if ((items?.size ?: 0) <= SHORT_LIST_SIZE) {
                    // A short list sits below the toolbar through a top margin equal to the
                    // toolbar's height.
                    recyclerView.updateMargin {
                        topMargin = toolbar.height
                    }
                } else {
                    // A long list is shifted down by up to the toolbar height during the slide, so
                    // bottom padding of the same height keeps its last rows reachable.
                    recyclerView.setPadding(
                            recyclerView.paddingLeft,
                            recyclerView.paddingTop,
                            recyclerView.paddingRight,
                            toolbar.height
                    )
                }
                recyclerView.scrollToPosition(0)
            }
        }
    }

    private fun deliverResult(requestCode: Int, resultCode: Int, data: Intent? = null) {
        val activity = requireActivity()
        val resultDelivery = activity as? ResultingActivity
        val fragment = this.targetFragment
        // A target fragment takes precedence. Otherwise the result goes to the activity only if it
        // is a ResultingActivity, and it is dropped when neither exists.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data)
        } else {
            resultDelivery?.onActivityResult(requestCode, resultCode, data)
        }
    }

    private inner class ChoiceViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.fyu_dialog_item_choice, parent, false)) {

        val textView: TextView = itemView.findViewById(R.id.text)
        val defaultTextColors = textView.textColors

        init {
            textView.setOnProtectedSingleClickListener {

                val key = args.key
                // The tag holds the Choice bound in onBindViewHolder, so a reused holder reports
                // the item it currently shows.
                val result = itemView.tag as Choice
                setFragmentResult(key, bundleOf(RESULT_CHOICE to result))

                resultIntent.putExtra(RESULT_CHOICE, result)

                // Set before deliverResult and dismiss, so the onDismiss that follows does not add
                // a RESULT_CANCELED report.
                choiceDelivered = true

                deliverResult(requestCode, Activity.RESULT_OK, resultIntent)

                this@ActionDialogFragment.dismiss()
            }
        }
    }

    private inner class ChoiceAdapter(private val items: List<Choice>?, private val disabledItems: List<Choice>?, private val action: Choice?, @ColorInt private val actionColor: Int) : RecyclerView.Adapter<ChoiceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChoiceViewHolder(LayoutInflater.from(parent.context), parent)

        override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {

            val items = items
            if (items == null) {
                holder.textView.text = ""
                return
            }

            val item = items[position]
            holder.textView.setText(item.nameRes)
            holder.itemView.tag = item

            // Only the item whose key matches the action key is tinted, and only when a nonzero
            // color was supplied. Other rows are reset to the default colors because holders are
            // reused across positions.
            if (action != null &&
                    action.key == item.key &&
                    actionColor != 0 &&
                    context != null) {
                holder.textView.setTextColor(actionColor)
            } else {
                holder.textView.setTextColor(holder.defaultTextColors)
            }

            // A row is disabled when disabledItems contains it by equals; a null disabledItems
            // list leaves every row enabled.
            holder.itemView.isEnabled = disabledItems == null || !disabledItems.contains(item)
            holder.textView.isEnabled = holder.itemView.isEnabled

        }

        /**
         * A null items list yields zero rows.
         */
        override fun getItemCount() = items?.size ?: 0
    }

    companion object {

        @KeepName
        const val REQUEST_CODE_ARG = "requestCode"

        @KeepName
        const val RESULT_CHOICE = "RESULT_CHOICE"

        private const val ARG_DATA = "ARG_DATA"

        private const val PEEK_HEIGHT_DP = 96f
        /**
         * Lists longer than this get the peek height, the slide animation and the bottom padding;
         * shorter ones use the top-margin layout instead.
         */
        private const val SHORT_LIST_SIZE = 8
    }
}
