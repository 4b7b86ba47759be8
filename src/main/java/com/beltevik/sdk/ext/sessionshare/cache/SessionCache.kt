/*
 * Keeps up to maxEntries sessions keyed by file and drops the least recently used first. This size
 * is read once, when the object is created.
 */
package com.beltevik.sdk.ext.sessionshare.cache

import androidx.annotation.RestrictTo
import androidx.collection.LruCache
import com.beltevik.sdk.ext.sessionshare.session.Session
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
object SessionCache : LruCache<File, Session>(maxEntries) {

    override fun entryRemoved(evicted: Boolean, key: File, oldValue: Session, newValue: Session?) {
        super.entryRemoved(evicted, key, oldValue, newValue)
        // Putting the same session under its key again lands here too, and closing it then would
        // shut a session that is still cached.
        if (newValue != null && oldValue == newValue) return // ignore update
        if (!oldValue.isDatabaseOpen()) return
        oldValue.closeIfUnused()
    }

}
