/*
 * Extension properties that give a Session its meta fields and names, and read damage details from
 * a tag's meta entries. Meta keys are getters on Session.Companion. Each tag reader looks its key
 * up with findMetaByKey and parses the stored string with the model type's own parser. withTagMeta
 * is the write path: it returns a changed copy rather than altering the tag.
 */
package com.beltevik.sdk.ext.carmodeflow.damagetags

import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeflow.internal.model.DamageAction
import com.beltevik.sdk.ext.carmodeflow.internal.model.DamageLocation2
import com.beltevik.sdk.ext.carmodeflow.internal.model.DamageSeverity
import com.beltevik.sdk.ext.carmodeflow.internal.model.DamageType
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.SessionMetaDelegate
import com.beltevik.sdk.ext.sessionshare.session.findMetaByKey
import com.beltevik.sdk.ext.sessionshare.session.putMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData

/**
 * CID, else the session name, else the directory name without extension;
 * the plain directory name if that fails.
 */
// ktlint-disable max-line-length
val Session.logName: String?
    get() = try {
        (getCid().takeIf { !it.isNullOrEmpty() } ?: getSessionName().takeIf { !it.isNullOrEmpty() }
        ?: directory.nameWithoutExtension)
    } catch (ex: Exception) {
        // Any exception from the lookups above ends here. The result then keeps the directory's
        // extension, unlike the last fallback in the try.
        directory.name
    }

/**
 * These properties read and write the session meta entry named by the string given to
 * SessionMetaDelegate. The string, not the property name, is the key.
 */
var Session.dealerName by SessionMetaDelegate("dealerName")
var Session.dealerId by SessionMetaDelegate("dealerId")
var Session.lotId by SessionMetaDelegate("lotId")
var Session.playlist by SessionMetaDelegate("playlist")
var Session.featureSet by SessionMetaDelegate("featureSet")
var Session.mileage by SessionMetaDelegate("mileage")
var Session.driverSide by SessionMetaDelegate("driverSide")

/**
 * Tries the name before the CID, the reverse of logName, then the creation time as text. It has no
 * try/catch, so an exception from a getter propagates. Example: an empty name with CID "123" gives
 * "123".
 */
val Session.displayName: String?
    get() = getSessionName().takeUnless { it.isNullOrEmpty() }
        ?: getCid().takeUnless { it.isNullOrEmpty() }
        ?: getCreated()?.toString()
        ?: directory.nameWithoutExtension

/**
 * Callers must keep the returned tag, since the receiver's metaData is not replaced.
 */
fun TagWithData.withTagMeta(key: String, value: String?): TagWithData {
    return copy(metaData = metaData.putMeta(TagMeta(key, value)))
}

/**
 * Meta key for the damage type.
 */
@get:RestrictTo(RestrictTo.Scope.LIBRARY)
val Session.Companion.KEY_DAMAGE_TAG_META_TYPE: String
    get() = "damageTagType"

/**
 * Key read by additionalPhotoLocation.
 */
@get:RestrictTo(RestrictTo.Scope.LIBRARY)
val Session.Companion.KEY_ADD_PHOTO_META_LOCATION: String
    get() = "addPhotoLocation"

/**
 * This is null when the tag has no location meta entry. Otherwise the stored value goes through
 * DamageLocation2.parseDamageLocation.
 */
val TagWithData.additionalPhotoLocation: DamageLocation2?
    get() = metaData.findMetaByKey(Session.KEY_ADD_PHOTO_META_LOCATION)?.let { DamageLocation2.parseDamageLocation(it.value) }

/**
 * Meta key for the damage severity.
 */
@get:RestrictTo(RestrictTo.Scope.LIBRARY)
val Session.Companion.KEY_DAMAGE_TAG_META_SEVERITY: String
    get() = "damageTagSeverity"

/**
 * Meta key for the free text damage note.
 */
@get:RestrictTo(RestrictTo.Scope.LIBRARY)
val Session.Companion.KEY_DAMAGE_TAG_META_NOTE: String
    get() = "damageTagNote"

/**
 * Null only when the entry is missing. Otherwise parseDamageType alone decides the result for the
 * stored string.
 */
val TagWithData.damageType: DamageType?
    get() = metaData.findMetaByKey(Session.KEY_DAMAGE_TAG_META_TYPE)?.let { DamageType.parseDamageType(it.value) }

/**
 * Same lookup, with DamageSeverity.fromKey doing the parsing.
 */
internal val TagWithData.damageSeverity: DamageSeverity?
    get() = metaData.findMetaByKey(Session.KEY_DAMAGE_TAG_META_SEVERITY)?.let { DamageSeverity.fromKey(it.value) }

/**
 * Damage tag action read from the tag's meta data.
 */
internal val TagWithData.damageAction: DamageAction?
    get() = metaData.findMetaByKey(Session.KEY_DAMAGE_TAG_META_ACTION)?.let { DamageAction.fromKey(it.value) }

/**
 * Never null: a missing entry or a null value both give "".
 */
val TagWithData.damageNote: String
    get() = metaData.findMetaByKey(Session.KEY_DAMAGE_TAG_META_NOTE)?.value ?: ""

/**
 * Key read by damageAction.
 */
@get:RestrictTo(RestrictTo.Scope.LIBRARY)
val Session.Companion.KEY_DAMAGE_TAG_META_ACTION: String
    get() = "damageTagAction"

/**
 * Key for the damage location, separate from KEY_ADD_PHOTO_META_LOCATION.
 */
@get:RestrictTo(RestrictTo.Scope.LIBRARY)
val Session.Companion.KEY_DAMAGE_TAG_META_LOCATION: String
    get() = "damageTagLocation"
