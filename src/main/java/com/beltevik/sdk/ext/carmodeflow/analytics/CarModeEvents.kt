/*
 * Posts car-mode flow status messages to the shared EventBus, each as a KeyValueMessage keyed by
 * one of the private event constants. Most methods post the bare key. The session-cap methods add
 * either the session directory's name or a caller-given uid. clearSessionCap is the only one that
 * goes through postSticky instead of post.
 */
package com.beltevik.sdk.ext.carmodeflow.analytics

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.internal.events.EventBus
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.processor.internal.messages.KeyValueMessage

@RestrictTo(RestrictTo.Scope.LIBRARY)
object CarModeEvents {
    /**
     * reportSessionCap, clearSessionCap and reportSessionCapLimit all share this key and differ
     * only in the extra values they attach and in how they post.
     */
    private const val SESSION_CAP = "SESSION_CAP"
    private const val processError: String = "CF_PROCESS_ERR"
    private const val cameraUnsupported: String = "CF_CAM_UNSUP"
    private const val phoneUnsupported: String = "CF_PHONE_UNSUP"
    private const val recordingDone: String = "CF_RECORDING_DONE"
    private const val recordingFailed: String = "CF_RECORDING_FAILED"
    private const val invalidCreateSession: String = "CF_INVALID_CREATE_SESSION"

    fun reportCameraUnsupported() {
        EventBus.getInstance().post(KeyValueMessage(cameraUnsupported))
    }

    fun reportSessionCap(session: Session, step: String) {
        // The second argument is the session directory's name, and the step is attached under the
        // key "s". Passing "exterior" as step gives the pair "s" to "exterior".
        EventBus.getInstance().post(KeyValueMessage(SESSION_CAP, session.directory.name, "s" to step))
    }

    fun clearSessionCap(uid: String) {
        // Carries only the uid, with no step pair, and is posted sticky, unlike every other event
        // here.
        EventBus.getInstance().postSticky(KeyValueMessage(SESSION_CAP, uid))
    }

    fun reportInvalidCreateSession() {
        EventBus.getInstance().post(KeyValueMessage(invalidCreateSession))
    }

    fun reportPhoneUnsupported() {
        EventBus.getInstance().post(KeyValueMessage(phoneUnsupported))
    }

    fun reportProcessError() {
        EventBus.getInstance().post(KeyValueMessage(processError))
    }

    fun reportRecordingDone() {
        EventBus.getInstance().post(KeyValueMessage(recordingDone))
    }

    fun reportRecordingFailed() {
        EventBus.getInstance().post(KeyValueMessage(recordingFailed))
    }

    fun reportSessionCapLimit() {
        // Uses the same key as reportSessionCap but carries no session name or step.
        EventBus.getInstance().post(KeyValueMessage(SESSION_CAP))
    }
}
