/*
 * Declares session-level configuration values as extension properties on Session. Each property
 * hands its reads and writes to a metadata delegate, so the values live in the session's metadata,
 * since extension properties cannot hold backing fields. One delegate instance is shared by all
 * sessions. The receiver Session passed to the delegate decides whose metadata is read or written.
 * Flags are Boolean? and the aspect ratio and allowed modes are String?, so a read can return
 * null.
 */
package com.beltevik.sdk.ext.carmodeflow.damagetags

import com.beltevik.sdk.ext.sessionshare.session.NullableBooleanMetaDelegate
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.SessionMetaDelegate

/**
 * Prepended to every key below, so the freestyle key becomes "config_FREESTYLE". Changing this
 * prefix changes where every stored value is looked up.
 */
private const val keyPrefix = "config_"

private val carInspectionKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_ENABLE_CAR_INSPECTION")
private val freestyleKey = NullableBooleanMetaDelegate("${keyPrefix}FREESTYLE")

private val recordingOnlyFlowKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_RECORDING_ONLY_FLOW")
private val captureHighResKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_CAPTURE_HIGH_RES")
/**
 * Uses the general delegate rather than the Boolean one, which is why its property is typed
 * String?.
 */
private val captureAspectRatioKey = SessionMetaDelegate("${keyPrefix}EXTRA_CAPTURE_ASPECT_RATIO")

private val sessionNameFlowKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_SESSION_NAME_FLOW")
private val taggingFlowKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_TAGGING_FLOW")
private val staticImageFlowKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_ENABLE_STATIC_IMAGE_FLOW")
private val requireExteriorPhotosKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_REQUIRE_EXTERIOR_PHOTOS")
private val thetaCaptureKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_ENABLE_THETA_CAPTURE")
private val additionalPhotosKey = NullableBooleanMetaDelegate("${keyPrefix}EXTRA_ENABLE_ADDITIONAL_PHOTOS_CAPTURE")
/**
 * Held as one String? value and exposed unparsed to callers.
 */
private val allowedModesKey = SessionMetaDelegate("${keyPrefix}EXTRA_ALLOWED_MODES")

var Session.configCarInspection: Boolean? by carInspectionKey
var Session.configFreestyle: Boolean? by freestyleKey

var Session.configRecordingOnlyFlow: Boolean? by recordingOnlyFlowKey
var Session.configCaptureHighRes: Boolean? by captureHighResKey
var Session.configCaptureAspectRatio: String? by captureAspectRatioKey

var Session.configSessionNameFlow: Boolean? by sessionNameFlowKey
var Session.configTaggingFlow: Boolean? by taggingFlowKey
var Session.configStaticImageFlow: Boolean? by staticImageFlowKey
var Session.configRequireExteriorPhotos: Boolean? by requireExteriorPhotosKey
var Session.configThetaCapture: Boolean? by thetaCaptureKey
var Session.configAdditionalPhotos: Boolean? by additionalPhotosKey
var Session.configAllowedModes: String? by allowedModesKey
