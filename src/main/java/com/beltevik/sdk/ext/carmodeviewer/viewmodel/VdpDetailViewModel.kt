/*
 * Holds detail-screen state across configuration changes: an index that starts at -1, a model
 * result, and a session snapshot that callers store through setVdp, apart from the cached
 * LiveData. The LiveData is loaded once from its own repository, which onCleared cancels.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
class VdpDetailViewModel : ViewModel() {

    private val repository = NetworkDataRepository()
    private var vdpLiveData: LiveData<NetworkDataRepository.SessionData>? = null

    private var index = -1
    private var vdp : NetworkDataRepository.SessionData? = null
    private var model : VdpResult? = null

    fun getIndex() = index
    /**
     * Only the first call's id is loaded. Later calls get the cached LiveData even if they pass
     * another id.
     */
    fun getVdpLiveData(vdpId: String?): LiveData<NetworkDataRepository.SessionData> {
        val mLiveData = vdpLiveData
        return if (mLiveData == null) {

            repository.loadSession(vdpId).also { vdpLiveData = it }
        } else {
            mLiveData
        }
    }

    fun setVdp(vdp : NetworkDataRepository.SessionData?) {
        this.vdp = vdp
    }

    fun setModel(model: VdpResult?) {
        this.model = model
    }
    fun setIndex(index: Int) {
        this.index = index
    }

    fun getModel(): VdpResult? {
        return model
    }

    fun getVdp() : NetworkDataRepository.SessionData? {
        return vdp
    }


    //cleanup
    override fun onCleared() {
        super.onCleared()
        repository.cancel()
    }
}
