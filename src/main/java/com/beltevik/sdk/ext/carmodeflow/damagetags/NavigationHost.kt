package com.beltevik.sdk.ext.carmodeflow.damagetags

import androidx.annotation.UiThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import com.beltevik.sdk.ext.taggingcapture.internal.util.navigateSafely

/**
 * Interface of a host that performs navigation requests posted through a LiveData.
 */
internal interface NavigationHost {

    val navigationEvents: MutableLiveData<NavDirections?>

    @UiThread
    fun Fragment.navigate(directions: NavDirections) {
        // postValue delivers later on the main thread. Several posts before delivery keep only the
        // last.
        navigationEvents.postValue(directions)
    }

    /**
     * Binds this [Fragment] with the navigation events.
     * A [NavDirections] can be posted with the [navigate] method.
     */
    fun Fragment.observeNavigation() {
        navigationEvents.observe(viewLifecycleOwner, Observer {
            it?.let {
                // Cleared first so a recreated view re-observing does not replay the same
                // directions. Null is ignored.
                navigationEvents.value = null
                findNavController().navigateSafely(it)
            }
        })
    }
}
