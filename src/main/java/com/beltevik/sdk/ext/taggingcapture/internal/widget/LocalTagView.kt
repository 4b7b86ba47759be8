/*
 * Specialises TagView so that its viewer is a LocalFyuseView. The constructors pass straight
 * through to TagView, and only the factory for the viewer differs.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.widget

import android.content.Context
import android.util.AttributeSet
import com.beltevik.sdk.ext.taggingviewer.widget.TagView
import com.beltevik.sdk.viewer.ext.localfyuse.LocalFyuseView
import com.beltevik.sdk.viewer.view.FyuseView
import proguard.KeepName

/**
 * [TagView] that displays its content in a [LocalFyuseView].
 */
@KeepName
class LocalTagView : TagView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * The viewer is built with no attribute set, so it takes no XML attributes from this view.
     */
    override fun createFyuseView(): FyuseView = LocalFyuseView(context, null)
}
