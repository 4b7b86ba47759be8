/*
 * Maps raw device orientation angles to a fixed set of screen rotations, publishes them in
 * `orientation`, and navigates to a rotate-screen prompt while the flow is not enabled.
 * `updateOrientation` feeds readings in, and each observer added by `observeNavigation` reacts to
 * every posted value. `removeObservers` detaches all of those observers at once.
 */
package com.beltevik.sdk.ext.carmodeflow.viewmodel

import android.view.Surface
import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import com.beltevik.sdk.ext.carmodeflow.CarModeFlowDirections

/****************************************************************************
 * Device orientation tracker view model
 ****************************************************************************/
@RestrictTo(RestrictTo.Scope.LIBRARY)
class OrientationViewModel : ViewModel() {
    /**
     * Starts at -1, meaning no reading yet; that value is not `Surface.ROTATION_90`, so a disabled
     * observer navigates on it.
     */
    val orientation = MutableLiveData<Int>(-1)
    private var observers = arrayListOf<Observer<Int>>()

    /**
     * Angles in (45, 135] give 180, (135, 195] give 270, and (195, 345] give 0; angles of 45 or
     * below, or above 345, give 90. For example, 100 gives 180 and 10 gives 90.
     */
    private fun toSurfaceRotation(orientation: Int) : Int {
        if (orientation == -1) {
            return -1
        }
        return if (orientation > 45 && orientation <= 345) {
            if (orientation <= 135) 180
            else if (orientation <= 195) 270
            else 0
        } else {
            90
        }
    }

    /**
     * Swaps in a fresh list before detaching, so observers added later are kept separately from
     * the ones being removed.
     */
    fun removeObservers() {
        val toRemove = observers
        observers = ArrayList()
        toRemove.forEach {
            orientation.removeObserver(it)
        }
    }

    /**
     * While true, observers never navigate.
     */
    var enabled = false

    /****************************************************************************
     * Observe orientation and navigate to destination
     ****************************************************************************/
    fun observeNavigation(owner: LifecycleOwner, navController: NavController, destinaton: Int, forceNavigate: Boolean) {
        val observer = object : Observer<Int> {
            override fun onChanged(value: Int?) {
                // Navigates only when `enabled` is false, and either the rotation is not
                // `ROTATION_90` or `forceNavigate` is set.
                if ((value == null || value!=Surface.ROTATION_90) && !enabled || (!enabled && forceNavigate)) {
                    navController.navigate(CarModeFlowDirections.Companion.actionRotateScreen(destinaton))
                }
            }
        }
        // The observer is recorded so that `removeObservers` can detach it.
        observers.add(observer)
        orientation.observe(owner, observer)
    }

    /**
     * Reports device orientation
     */
    fun updateOrientation(phoneOrientation: Int) : Int {
        // The computed value is returned to the caller, while a different rotation constant is
        // published.
        val orientation = toSurfaceRotation(phoneOrientation)
        // A computed rotation of 90, 270 or -1 publishes `ROTATION_0`, 180 publishes
        // `ROTATION_270`, and 0 publishes `ROTATION_90`. A value is posted only when it differs
        // from the current one.
        if ( orientation!=0 && orientation !=180 ) {
            if (this.orientation.value!=Surface.ROTATION_0) {
                this.orientation.postValue(Surface.ROTATION_0)
            }
        } else if (orientation==180) {
            if (this.orientation.value!=Surface.ROTATION_270) {
                this.orientation.postValue(Surface.ROTATION_270)
            }
        } else if (this.orientation.value!=Surface.ROTATION_90) {
            this.orientation.postValue(Surface.ROTATION_90)
        }
        return orientation
    }

}
