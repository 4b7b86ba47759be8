/*
 * Builds analytics events for a session's lifecycle and posts them to the shared EventBus. Each
 * companion function creates an event with a fixed key and, except publishInvalid, copies counts
 * and identifiers from the given Session through fillFromSession. Every other field is private and
 * set only there or, for errorCode, in publishInvalid. When the event is serialised, appendParams
 * writes only the non-null fields, each under a short key. User-cancel and saved events set
 * forced, which makes isHighPriority return true.
 */
package com.beltevik.sdk.ext.sessionshare.event

import android.annotation.SuppressLint
import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.DLog
import com.beltevik.sdk.common.internal.analytics.AnalyticsEvent
import com.beltevik.sdk.common.internal.events.EventBus
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import kotlin.io.nameWithoutExtension
import kotlin.jvm.JvmStatic

@RestrictTo(RestrictTo.Scope.LIBRARY)
class SessionEvent(key: String) : AnalyticsEvent(key, null) {

    companion object {
        private const val EC_KEY = "ec"
        private const val CI_KEY = "ci"
        private const val NA_KEY = "na"
        private const val FI_KEY = "fi"
        private const val SI_KEY = "si"
        private const val MF_KEY = "mf"
        private const val TA_KEY = "ta"
        private const val SP_KEY = "sp"
        private const val AP_KEY = "ap"
        private const val DT_KEY = "dt"
        private const val IC_KEY = "ic"
        private const val IT_KEY = "it"
        private const val DI_KEY = "di"
        private const val OPENED_EVENT = "EVENT_KEY_OPENED"
        private const val USER_CANCEL_EVENT = "SE_USR_CANCEL"
        private const val SAVED_EVENT = "SE_SAVED"
        private const val PUBLISH_INVALID_EVENT = "SE_PUB_INV"
        private const val PUBLISH_START_EVENT = "SE_PUB_START"
        private const val PUBLISH_CANCEL_EVENT = "SE_PUB_CANCEL"
        private const val PUBLISH_DONE_EVENT = "SE_PUB_DONE"

        /**
         * Carries only the error code; no session fields are filled, so every other parameter is
         * omitted from the output.
         */
        @JvmStatic
        fun publishInvalid(errorCode: Int) {
            EventBus.getInstance().post(SessionEvent(PUBLISH_INVALID_EVENT).apply {
                this.errorCode = errorCode
            })
        }

        /**
         * A null session leaves every session field null, so the posted event carries only its
         * key.
         */
        fun publishCancel(session: Session?) {
            EventBus.getInstance().post(SessionEvent(PUBLISH_CANCEL_EVENT).fillFromSession(session))
        }

        fun publishDone(session: Session?) {
            EventBus.getInstance().post(SessionEvent(PUBLISH_DONE_EVENT).fillFromSession(session))
        }

        fun publishStart(session: Session?) {
            EventBus.getInstance().post(SessionEvent(PUBLISH_START_EVENT).fillFromSession(session))
        }

        fun userCancel(session: Session?) {
            // Setting forced after filling marks the event high priority; saved does the same, and
            // the other publish events stay at normal priority.
            EventBus.getInstance().post(SessionEvent(USER_CANCEL_EVENT).fillFromSession(session).apply { forced = true })
        }

        fun opened(session: Session) {
            EventBus.getInstance().post(SessionEvent(OPENED_EVENT).fillFromSession(session))
        }

        fun saved(session: Session) {
            EventBus.getInstance().post(SessionEvent(SAVED_EVENT).fillFromSession(session).apply { forced = true })
        }

    }

    /**
     * Read only by isHighPriority.
     */
    private var forced = false

    private var errorCode: Int? = null

    private var sessionId: String? = null
    private var fileName: String? = null
    private var fileInfo: String? = null
    private var sessionHash: String? = null
    private var hasMediaFile: Int? = null
    private var targetCount: Int? = null
    private var spinCount: Int? = null
    private var appVersion: Int? = null
    private var dataTagCount: Int? = null
    private var hasInteriorCapture: Int? = null
    private var itemCount: Int? = null
    private var dataIncomplete: Boolean? = null

    /**
     * Returns this so the calls can be chained before posting. A Throwable from any Session getter
     * is logged and swallowed, so the fields assigned before it stay filled, the later ones stay
     * null, and the partial event is still posted.
     */
    private fun fillFromSession(session: Session?): SessionEvent = apply {
        try {
            session?.let {
                sessionId = it.getCid()
                fileName = it.directory.nameWithoutExtension
                fileInfo = it.getFyuseId()
                sessionHash = it.getSessionId()
                // Presence flags are stored as 1 or 0 rather than as Boolean, so they are written
                // as numbers through the Int branch of appendField.
                hasMediaFile = if (it.mainCapture != null) 1 else 0
                targetCount = it.getMainCaptureTagCount()
                spinCount = it.getTagCount()
                appVersion = it.getUnboundTagCount()
                // Counts the live tags of the EXTERIOR_DAMAGE capture, giving 0 when there is no
                // such capture; for example, a capture with 3 live tags gives 3.
                dataTagCount = it.getCapture(CaptureType.EXTERIOR_DAMAGE)?.let { c ->
                    it.getLiveTagsForCapture(c).size
                } ?: 0
                hasInteriorCapture = if (it.interiorCapture != null) 1 else 0
                itemCount = it.getInteriorTagCount()
                dataIncomplete = it.isDirty()
            }
        } catch (e: Throwable) {
            DLog.d("Event", "Could not fill event with session")
        }
    }

    /**
     * Null values are skipped. Int is widened to Long so both reach the same appendParam overload,
     * Boolean is written as "true" or "false", and an ArrayList is joined with commas. Any other
     * type is dropped silently.
     */
    private fun StringBuilder.appendField(key: String, value: Any?) {
        if (value != null) {
            when (value) {
                is String -> appendParam(this, key, value)
                is Boolean -> appendParam(this, key, value.toString())
                is Long -> appendParam(this, key, value)
                is Int -> appendParam(this, key, value.toLong())
                is ArrayList<*> -> appendParam(this, key, value.joinToString(","))
            }
        }
    }

    /**
     * Parameters are appended in this fixed order, and the null ones are left out.
     */
    override fun appendParams(sb: StringBuilder) {
        sb.appendField(EC_KEY, errorCode)
        sb.appendField(CI_KEY, sessionId)
        sb.appendField(NA_KEY, fileName)
        sb.appendField(FI_KEY, fileInfo)
        sb.appendField(SI_KEY, sessionHash)
        sb.appendField(MF_KEY, hasMediaFile)
        sb.appendField(TA_KEY, targetCount)
        sb.appendField(SP_KEY, spinCount)
        sb.appendField(AP_KEY, appVersion)
        sb.appendField(DT_KEY, dataTagCount)
        sb.appendField(IC_KEY, hasInteriorCapture)
        sb.appendField(IT_KEY, itemCount)
        sb.appendField(DI_KEY, dataIncomplete)
    }

    override fun isHighPriority() = forced

    @SuppressLint("VisibleForTests")
    fun toPayload(): String? = toString()
}
