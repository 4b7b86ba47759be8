/*
 * Accepts any name starting with session.db, such as session.db-wal or session.db-journal.
 */
package com.beltevik.sdk.ext.sessionshare.session

import java.io.File
import java.io.FilenameFilter

internal object SessionDbFileFilter : FilenameFilter {
    override fun accept(file: File, name: String): Boolean =
        name.startsWith("session.db")
}
