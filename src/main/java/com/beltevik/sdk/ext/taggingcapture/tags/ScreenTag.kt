/*
 * Records screen names as events posted to the shared EventBus. Each tag writes its name as the sc
 * parameter and asks for no extra.
 */
package com.beltevik.sdk.ext.taggingcapture.tags

import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import com.beltevik.sdk.common.internal.events.BaseEvent
import com.beltevik.sdk.common.internal.events.EventBus

/**
 * Tag which logs the name of a screen
 *
 */
@RestrictTo(LIBRARY_GROUP_PREFIX)
class ScreenTag : BaseEvent {
    private var screenName: String? = null

    constructor(key: String) : super(key)

    /**
     * A tag built this way has no screen name, so appendParams writes nothing for it.
     */
    constructor() : super()

    companion object {

        private const val tagPrefix = "sc"
        private const val tagKey = "CF_SCREEN"

        @RestrictTo(LIBRARY_GROUP_PREFIX)
        fun record(screenName: String) {
            EventBus.getInstance().post(ScreenTag(tagKey).apply {
                this.screenName = screenName
            })
        }
    }

    override fun includesExtra(): Boolean = false

    override fun appendParams(builder: StringBuilder) {
        screenName?.let { appendParam(builder, tagPrefix, it) }
    }
}
