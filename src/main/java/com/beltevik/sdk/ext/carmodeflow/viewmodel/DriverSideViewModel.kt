/*
 * Persists the driver-side choice in the default shared preferences and exposes it as observable
 * LiveData. Construction starts an IO read of the stored key, and saving writes the key on IO
 * before posting the new choice, so observers update without a second read.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import androidx.annotation.RestrictTo
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.ext.carmodeflow.internal.model.DriverSide
import com.beltevik.sdk.ext.utils.safeLaunch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY)
class DriverSideViewModel : ViewModel() {

    private var choiceLiveData = MutableLiveData<DriverSide?>()
    val choice: LiveData<DriverSide?> get() { return choiceLiveData }

    init {
        // Starting the read here gives observers a first value once it finishes, which is null
        // when nothing was stored.
        loadChoice()
    }

    /**
     * Stores c.key, the same string that loadChoice later turns back into a DriverSide.
     */
    fun saveChoice(c: DriverSide) {
        viewModelScope.safeLaunch(context = Dispatchers.IO, block = {
            PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext())
                .edit()
                .putString(DRIVER_SIDE_KEY, c.key)
                .apply()

            withContext(Dispatchers.Main) {
                choiceLiveData.postValue(c)
            }
        })
    }

    private fun loadChoice() {
        viewModelScope.safeLaunch(context = Dispatchers.IO, block = {
            val value = PreferenceManager.getDefaultSharedPreferences(FyuseSDK.getContext())
                .getString(DRIVER_SIDE_KEY, null)

            withContext(Dispatchers.Main) {
                // A missing key posts null, meaning no choice yet; otherwise the stored string
                // goes through DriverSide.parseDriverSide.
                choiceLiveData.postValue(value?.let { DriverSide.parseDriverSide(it) })
            }
        })
    }

    companion object {
        /**
         * Save and load both use this key, so renaming it would leave earlier choices unread.
         */
        const val DRIVER_SIDE_KEY = "KEY_DRIVER_SIDE_CHOICE"
    }


}
