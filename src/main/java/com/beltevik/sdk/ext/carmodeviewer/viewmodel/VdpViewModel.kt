/*
 * Loads one session LiveData from its own repository on the first request, returns the cached
 * LiveData afterwards whatever id is passed, and cancels the repository in onCleared.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository

/**
 * View Model for vdp
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class VdpViewModel : ViewModel() {

    private val repository = NetworkDataRepository()
    private var vdpLiveData: LiveData<NetworkDataRepository.SessionData>? = null

    fun getVdpLiveData(vdpId: String): LiveData<NetworkDataRepository.SessionData> {
        val mLiveData = vdpLiveData
        return if(mLiveData == null){

            repository.loadSession(vdpId).also { vdpLiveData = it }
        } else {
            mLiveData
        }
    }

    //cleanup
    override fun onCleared() {
        super.onCleared()
        repository.cancel()
    }
}
