/*
 * Records an overheat level as an event on the shared EventBus, writing the level's name under the
 * tst parameter and asking for the default extra.
 */
package com.beltevik.sdk.ext.taggingcapture.tags

import android.annotation.SuppressLint
import androidx.annotation.RestrictTo
import androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX
import com.beltevik.sdk.common.internal.events.BaseEvent
import com.beltevik.sdk.common.internal.events.EventBus
import com.beltevik.sdk.ext.taggingcapture.internal.model.OverheatLevel

@RestrictTo(LIBRARY_GROUP_PREFIX)
class ThermalTag : BaseEvent {

    private var level: String? = null

    constructor(key: String) : super(key)

    companion object {

        private const val tagPrefix = "tst"
        private const val tagKey = "CF_LEVEL"

        @RestrictTo(LIBRARY_GROUP_PREFIX)
        fun record(thermalState: OverheatLevel) {
            EventBus.getInstance().post(ThermalTag(tagKey).apply {
                level = thermalState.name
            })
        }
    }

    /**
     * If level was never set, no parameter is written.
     */
    override fun appendParams(builder: StringBuilder) {
        level?.let { appendParam(builder, tagPrefix, it) }
    }

    /**
     * Unlike ScreenTag, this tag asks for an extra, which extra() supplies from defaultExtra().
     */
    override fun includesExtra(): Boolean = true

    @SuppressLint("VisibleForTests")
    override fun extra(): String? = defaultExtra()
}
