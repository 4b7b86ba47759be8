/*
 * Backs a Boolean Session property with the metadata entry under key, falling back to defaultValue
 * when no entry exists.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.annotation.RestrictTo
import kotlin.reflect.KProperty

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class BooleanMetaDelegate(private val key: String, private val defaultValue: Boolean) {
    operator fun setValue(thisRef: Session, property: KProperty<*>, value: Any?) {
        // Anything but true, null included, is stored as "false".
        thisRef.updateMetaData { this[key] = if (value == true) "true" else "false" }
    }

    operator fun getValue(thisRef: Session, property: KProperty<*>): Boolean =
        thisRef.sessionData.metaData.findSessionMetaByKey(key)?.value?.let { it == "true" } ?: defaultValue
}
