/*
 * Makes sure the session's main capture is processed for viewing, then checks the session against
 * the flow's quality rules. The view model exposes readiness, the outcome, and the list of issues
 * as LiveData. `refresh` is the entry point: `ensureProcessed` may start processing, and the
 * processor listener later posts readiness and calls `loadFiles`. `loadFiles` runs only once until
 * `resetProcessing` clears its guard.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.damagetags.PreviewProvider
import com.beltevik.sdk.ext.carmodeflow.damagetags.validateWithRules
import com.beltevik.sdk.ext.taggingcapture.internal.util.SingleLiveData
import com.beltevik.sdk.ext.utils.safeLaunch
import com.beltevik.sdk.processor.FyuseProcessor
import com.beltevik.sdk.processor.ProcessError
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.processor.ProcessorListener
import com.beltevik.sdk.viewer.FyuseException
import com.beltevik.sdk.viewer.FyuseViewer
import com.beltevik.sdk.viewer.internal.load.engine.disk.NonNullHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/****************************************************************************
 * Car mode flow processing view model
 ****************************************************************************/
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ProcessViewModel(val savedState : SavedStateHandle, val flow : CarModeFlowViewModel) : ViewModel() {

    /**
     * Holds the validation issues, or null when there are none.
     */
    private val files = MutableLiveData<List<String>>()
    private val readyState = SingleLiveData<Boolean>()
    private val resultState = SingleLiveData<Result<Unit>>()
    val ready = readyState as LiveData<Boolean>
    val result = resultState as LiveData<Result<Unit>>

    /**
     * The processor item for the capture currently being processed; the listener clears it when
     * processing completes or fails.
     */
    var currentItem: ProcessItem? = null

    /**
     * Guard for `loadFiles`. It is set on the first run and cleared only by `resetProcessing`.
     */
    var processing = false

    /****************************************************************************
     * Issues found by the session validation
     ****************************************************************************/
    fun getFiles() = files as LiveData<List<String>>

    /**
     * Listener for processor
     */
    private fun createListener(): ProcessorListener {
        return object : ProcessorListener {
            override fun onProcessComplete(item: ProcessItem) {
                // After completion, this posts readiness and success on the main thread, then runs
                // validation through `loadFiles`.
                viewModelScope.safeLaunch(Dispatchers.IO) {
                    currentItem = null
                    withContext(Dispatchers.Main) {
                        readyState.postValue(true)
                        resultState.postValue(Result.success(Unit))
                    }
                    loadFiles()
                }
            }

            override fun onError(item: ProcessItem, error: ProcessError) {
                currentItem = null
                // Only a failure result is posted here; `readyState` is left unchanged.
                resultState.postValue(Result.failure(FyuseException(error.message)))
            }

            override fun onProgress(item: ProcessItem, progress: Float) {

            }

        }
    }

    /****************************************************************************
     * Prepares the main capture for viewing if it is not processed yet,
     * returns true if processing was started
     ****************************************************************************/
    var listEnabled = true
    /**
     * Returns false when there is no main capture file or it is already processed. Otherwise it
     * returns true after starting processing or reattaching to the processing already running.
     */
    suspend fun ensureProcessed() : Boolean {
        val file = flow.session.getMainCaptureFile() ?: return false
        if (PreviewProvider.checkFyuseProcessed(file)) {
            return false
        }
        withContext(Dispatchers.IO) {
            // Release the viewer's hold on the file before processing it
            FyuseViewer.get(FyuseSDK.getContext()).release(NonNullHolder(file))
        }
        val processItem = currentItem
        val listener = createListener()
        // Listener added to the processor, to update processing state and UI
        val needRestart = processItem == null || processItem.file == null || file.absolutePath != processItem.file.absolutePath || processItem.isCancelled
        if (needRestart) {
            withContext(Dispatchers.IO) {
                currentItem = FyuseProcessor.getInstance().prepareForViewing(file, listener, false)
            }
        } else {
            processItem.listener = listener
        }
        return true
    }


    /**
     * Without quality rules, this only signals readiness. With rules, an empty issue list enables
     * the list and clears `files`, and a non-empty list disables it and publishes the issues.
     */
    suspend fun loadFiles() {
        withContext(Dispatchers.Main) {
            if (processing) {
                // A repeat call returns here until `resetProcessing` is called.
                return@withContext
            }
            processing = true
            val qualityRules = flow.qualityRules
            if (qualityRules == null) {
                if (readyState.value != true) {
                    readyState.postValue(true)
                }
                return@withContext
            }
            // ...check if there's any issues
            val issues : List<String> = flow.session.validateWithRules(qualityRules)
            if (issues.isEmpty()) {
                listEnabled = true
                files.postValue(null)
            } else {
                listEnabled = false
                files.postValue(issues)
            }
            readyState.postValue(true)
        }
    }

    fun resetProcessing() {
        processing = false
    }

    /**
     * Calls `ensureProcessed` first so that an unprocessed capture starts processing.
     */
    fun refresh() {
        viewModelScope.safeLaunch(Dispatchers.IO) {
            // Find results for viewing and see if there are any issues...
            val session = flow.session
            val qualityRules = flow.qualityRules
            val searchingResults = ensureProcessed()
            // With no rules, or an empty rule set, there is nothing to validate, so the view is
            // marked ready at once.
            if (qualityRules == null || qualityRules.isEmpty()) {
                listEnabled = true
                files.postValue(null)
                readyState.postValue(true)
            } else {
                listEnabled = false
                // If there is no capture file, or processing was just started, the view is not
                // ready yet. In the second case the completion callback later posts readiness.
                if (session.getMainCaptureFile() == null || searchingResults) {
                    readyState.postValue(false)
                } else {
                    loadFiles()
                }
            }
            // Success is posted even when readiness is still pending.
            resultState.postValue(Result.success(Unit))
        }
    }

}
