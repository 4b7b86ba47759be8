package com.beltevik.sdk.viewer.ext.localfyuse.internal

import androidx.annotation.RestrictTo
import com.beltevik.sdk.viewer.ext.localfyuse.internal.factory.LocalFyuseDataFactory
import com.beltevik.sdk.viewer.internal.Priority
import com.beltevik.sdk.viewer.internal.load.DataSource
import com.beltevik.sdk.viewer.internal.load.data.DataFetcher
import com.beltevik.sdk.viewer.internal.load.model.FyuseData
import java.io.File

/***
 * Implementation of a data fetcher for a local fyuse.
 *
 * Creates a fyuse data from the given file with the help of the data factory
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class LocalFyuseDataFetcher(
    private val dataFactory: LocalFyuseDataFactory,
    private val dir: File,
) : DataFetcher<FyuseData> {

    companion object {
        private const val TAG = "LocalFyuseDataFetcher"
    }

    /**
     * Runs on the calling thread and ignores priority. A factory exception goes to onLoadFailed
     * instead of propagating.
     */
    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in FyuseData>) {
        try {
            val fyuseData = dataFactory.create(dir)
            callback.onDataReady(fyuseData)
        } catch (e: Exception) {
            callback.onLoadFailed(e)
        }
    }

    override fun cleanup() {
        //no-op
    }

    /**
     * loadData finishes before it returns, so there is nothing left to cancel.
     */
    override fun cancel() {
        //no-op
    }

    override fun getDataClass(): Class<FyuseData> {
        return FyuseData::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }
}
