/*
 * Backs a nullable Boolean Session property with the metadata entry under key, reading null when
 * no entry exists.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.annotation.RestrictTo
import kotlin.reflect.KProperty

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class NullableBooleanMetaDelegate(private val key: String) {
    operator fun getValue(thisRef: Session, property: KProperty<*>): Boolean? =
        thisRef.sessionData.metaData.findSessionMetaByKey(key)?.value?.let { it == "true" }

    operator fun setValue(thisRef: Session, property: KProperty<*>, value: Any?) {
        // Any value but true, null included, is stored as "false".
        thisRef.updateMetaData { this[key] = if (value == true) "true" else "false" }
    }
}
