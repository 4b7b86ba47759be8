/*
 * Lets the viewer's model loading accept local files. Factory builds a FileFyuseLoader with a
 * fresh LocalFyuseDataFactory. handles accepts any File that exists, and buildData pairs a key for
 * that file with a LocalFyuseDataFetcher, which creates the FyuseData when loading runs.
 */
package com.beltevik.sdk.viewer.ext.localfyuse.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.ext.localfyuse.internal.factory.LocalFyuseDataFactory
import com.beltevik.sdk.viewer.internal.load.model.DataLoader
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import com.beltevik.sdk.viewer.internal.load.model.ModelKey
import com.beltevik.sdk.viewer.internal.load.model.ModelLoader
import com.beltevik.sdk.viewer.internal.load.model.MultiLoaderFactory
import java.io.File

@RestrictTo(RestrictTo.Scope.LIBRARY)
class FileFyuseLoader(private val dataFactory: LocalFyuseDataFactory) :
    DataLoader<File, FyuseData> {

    class Factory() : ModelLoader<File, FyuseData> {

        override fun buildLoadData(multiFactory: MultiLoaderFactory): DataLoader<File, FyuseData> {
            return FileFyuseLoader(LocalFyuseDataFactory())
        }

        override fun teardown() {//no-op
        }


    }


    /**
     * isHighRes is ignored, so the same file always gets the same key and fetcher.
     */
    override fun buildData(dir: File, isHighRes: Boolean): DataLoader.LoadData<FyuseData> {
        return DataLoader.LoadData(
            ModelKey(dir),
            fetcher = LocalFyuseDataFetcher(
                dataFactory, dir
            )
        )
    }

    override fun handles(model: File): Boolean {
        return model.exists()
    }
}
