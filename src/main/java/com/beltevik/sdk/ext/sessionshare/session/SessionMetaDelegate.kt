/*
 * Property delegate that reads a session's metadata value for a fixed key and writes it back
 * through updateMetaData; any value that is not a String is stored as null.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.annotation.RestrictTo
import kotlin.reflect.KProperty

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SessionMetaDelegate(private val key: String) {
    operator fun getValue(thisRef: Session, property: KProperty<*>): String? =
        thisRef.sessionData.metaData
            .findSessionMetaByKey(key)?.value

    operator fun setValue(thisRef: Session, property: KProperty<*>, newValue: Any?) {
        thisRef.updateMetaData {
            this[key] = newValue as? String
        }
    }
}
