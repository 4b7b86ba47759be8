/*
 * Declares session settings as metadata-backed extension properties and builds tag JSON for a
 * session. Each JSON getter passes a tag list through SessionHelper2.buildTagList and
 * TagRepositoryJson.toJson. The max-res variant first remaps main-capture tag frames using the
 * processed frame count read from the main capture file.
 */
package com.beltevik.sdk.ext.sessionshare.session

import com.beltevik.sdk.common.ext.internal.LocalDataManager
import com.beltevik.sdk.ext.sessionshare.cache.SessionHelper2
import com.beltevik.sdk.viewer.internal.tags.json.TagRepositoryJson

var Session.uploadEnvironment: String? by SessionMetaDelegate("uploadEnv")
var Session.uploadServer: String? by SessionMetaDelegate("uploadServer")
var Session.maxResShare: Boolean? by BooleanMetaDelegate("maxResShare", false)
var Session.configuredStaticTags: Boolean by BooleanMetaDelegate("configuredStaticTags", false)
var Session.configuredDamageTags: Boolean by BooleanMetaDelegate("configuredDamageTags", false)

val Session.maxResTransformedJson: String?
    get() {
        // A session without a main capture file yields null instead of JSON built from unremapped
        // tags.
        val maxResFile = getMainCaptureFile() ?: return null
        val dm = LocalDataManager(maxResFile)
        val remappedTags = getMainCaptureTags().remapFrames(dm.bundle.fyuse.numProcessedFrames)
        val maxResTagJson = SessionHelper2.buildTagList(this, remappedTags)
        return TagRepositoryJson.toJson(maxResTagJson)
    }

val Session.sessionJson: String
    get() = TagRepositoryJson.toJson(SessionHelper2.buildTagList(this, getMainCaptureTags()))

val Session.thetaSessionJson: String
    get() = TagRepositoryJson.toJson(SessionHelper2.buildTagList(this, getInteriorTags()))
