/*
 * Keeps screen state across configuration changes: a list index that starts at -1, an id, a url,
 * vehicle and model results, and one cached session LiveData from its own NetworkDataRepository.
 * The stored id is kept only for callers and is not used for loading. onCleared cancels the
 * repository's work.
 */
package com.beltevik.sdk.ext.carmodeviewer.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beltevik.sdk.ext.carmodeviewer.data.network.NetworkDataRepository
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CarViewerViewModel : ViewModel() {

    private var index = -1
    private val repository = NetworkDataRepository()
    private var vdpLiveData: LiveData<NetworkDataRepository.SessionData>? = null

    private var vdpId : String? = null
    private var vdpUrl : String? = null

    private var vehicle : VdpResult? = null
    private var model : VdpResult? = null


    fun getIndex() = this.index
    /**
     * The first call loads the session and caches it. Later calls return that same LiveData
     * whatever id they pass, including null or a different id.
     */
    fun getVdpLiveData(vdpId: String?): LiveData<NetworkDataRepository.SessionData> {
        val mLiveData = vdpLiveData
        return if(mLiveData == null) {            
            repository.loadSession(vdpId).also { vdpLiveData = it }
        } else {
            mLiveData
        }
    }


    fun setIndex(index : Int) {
        this.index = index
    }
    
    fun setModel(model: VdpResult?) {
        this.model = model
    }

    fun getModel(): VdpResult? {
        return model
    }

    fun setVehicle(vehicle : VdpResult?) {
        this.vehicle = vehicle
    }
    fun setVdpId(id : String?) {
        this.vdpId = id
    }
    fun getVehicle() : VdpResult? {
        return vehicle
    }
    fun setVdpUrl(url : String?) {
        this.vdpUrl = url
    }
    fun getVdpId() : String? = vdpId
    fun getVdpUrl() : String? = vdpUrl


    //cleanup
    override fun onCleared() {
        super.onCleared()
        repository.cancel()
    }
}
