package com.beltevik.sdk.viewer.ext.localfyuse.internal.factory

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import com.beltevik.sdk.common.ext.filter.chain.FilterChainParser
import com.beltevik.sdk.common.ext.internal.LocalDataManager
import com.beltevik.sdk.common.ext.internal.util.InternalFyuseUtils
import com.beltevik.sdk.common.internal.IFrameBlender
import com.beltevik.sdk.viewer.ext.localfyuse.internal.DescriptorBuilder2
import com.beltevik.sdk.viewer.ext.localfyuse.internal.ViewerDataManager
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import beltevik.vislib.FyuseDataBundle
import java.io.File

/**
 * Creates FyuseData from a File containing locally stored fyuse data.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class LocalFyuseDataFactory {
    companion object {
        private const val TAG = "LocalFyuseDataFactory"

        /**
         * A function to create a LocalFyuseData.
         * Designated as public for testing purposes.
         */
        @JvmStatic
        @VisibleForTesting
        fun create(file: File, dataBundle: FyuseDataBundle): FyuseData {

            // The descriptor and the filter chain are both read from the bundle's fyuse, so they
            // describe the same fyuse.
            val descriptor = DescriptorBuilder2.createDescriptor(file.name, dataBundle.fyuse)
            val chainFilterList = InternalFyuseUtils.loadFilters(dataBundle.fyuse, FilterChainParser())

            val lfd: FyuseData = LocalFyuseData(descriptor, dataBundle, chainFilterList, file)

            // The data source is attached to the same file whose name went into the descriptor.
            lfd.establishDataSource(file)
            // The blender is assigned only when the bundle's blender implements IFrameBlender;
            // otherwise none is set here.
            if (dataBundle.frameBlender is IFrameBlender) {
                lfd.frameBlender = dataBundle.frameBlender as IFrameBlender
            }

            return lfd

        }
    }

    /**
     * A function to create a Fyuse
     *
     * @param file fyuse file
     *
     * @return fyuse instance
     */
    fun create(file: File): FyuseData {
        // Loads the bundle from the file, then follows the same path as the static create.
        val dm: LocalDataManager = ViewerDataManager(file)
        val bundle = dm.bundle
        return create(file, bundle)
    }
}
