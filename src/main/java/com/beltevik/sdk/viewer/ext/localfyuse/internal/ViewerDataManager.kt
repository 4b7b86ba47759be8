package com.beltevik.sdk.viewer.ext.localfyuse.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.common.ext.internal.LocalDataManager
import com.beltevik.sdk.viewer.ext.view.FrameBlenderImpl
import beltevik.vislib.FyuseDataBundle
import java.io.File
import proguard.KeepLib

@RestrictTo(RestrictTo.Scope.LIBRARY)
class ViewerDataManager(workingDir: File?) : LocalDataManager(workingDir) {
    @KeepLib
    override fun createFyuseDataBundle(): FyuseDataBundle {
        // Every bundle from this manager gets a new FrameBlenderImpl in frameBlender, overwriting
        // whatever the base class put there.
        val bundle = super.createFyuseDataBundle()
        bundle.frameBlender = FrameBlenderImpl()
        return bundle
    }

}
