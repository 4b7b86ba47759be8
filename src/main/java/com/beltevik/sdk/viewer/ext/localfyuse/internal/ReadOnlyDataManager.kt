/*
 * Opens an existing magic data file strictly for reading, passing the fixed magic number and
 * bundle to MagicDataFile and setting the version to 2.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.ext.internal.MagicDataFile
import com.beltevik.sdk.common.internal.DataSource2
import beltevik.vislib.FyuseDataBundle
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ReadOnlyDataManager(location: File?, bundle: FyuseDataBundle) : MagicDataFile(
    location,
    MAGIC_NUMBER,
    bundle
) {

    companion object {
        @Deprecated("")
        private const val MAGIC_NUMBER = 1229083219
    }

    init {
        version = 2
    }

    override fun open(
        mode: DataSource2.Mode,
        flags: DataSource2.Flags,
    ): Boolean {
        // Any mode other than READ_ONLY is refused with false.
        if (mode != DataSource2.Mode.READ_ONLY) {
            return false
        }
        // An already open file returns true. Otherwise the file must exist and be non-empty before
        // the base open runs with NONE flags, and evaluation stops at the first failing check.
        return if (opened) {
            true
        } else super.fileExists() && storage.size() > 0 && super.open(
                DataSource2.Mode.READ_ONLY, DataSource2.Flags.NONE
            )
    }

    /**
     * Reports the raw storage size.
     */
    override fun getDataSize(): Long {
        return storage.size()
    }

}
