/*
 * Shows a text popup under an anchor view, styled with the theme's primary colours. The text view
 * and the popup are built once and reused, and each show replaces the text before placing the
 * popup. As a lifecycle observer it dismisses the popup on ON_STOP, but only once it has been
 * added to a lifecycle.
 */
package com.beltevik.sdk.ext.ui.popup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.RestrictTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.beltevik.sdk.ext.ui.R
import com.beltevik.sdk.ext.ui.keyLine2
import com.beltevik.sdk.ext.utils.getThemeColor

/**
 * A text tooltip shown below an anchor view; it closes when its lifecycle stops.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class TooltipPopup(private val context: Context) : LifecycleObserver {
    private val textView = TextView(context).apply {
        val padding = context.keyLine2()
        setPadding(padding, padding, padding, padding)
        setBackgroundColor(context.getThemeColor(R.attr.colorPrimary))
        setTextColor(context.getThemeColor(R.attr.colorOnPrimary))
    }
    private val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    fun show(anchor: View, xOffset: Int, yOffset: Int, text: String) {
        textView.text = text
        // The offsets move the popup from the anchor's lower left corner.
        popup.showAsDropDown(anchor, xOffset, yOffset)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun hide() {
        popup.dismiss()
    }
}
