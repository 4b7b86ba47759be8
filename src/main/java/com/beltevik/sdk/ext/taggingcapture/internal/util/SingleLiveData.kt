/*
 * A LiveData that marks each newly set value as pending. Its wrapped observers forward a value
 * only while that mark is set, so each value reaches a single observer once.
 */
package com.beltevik.sdk.ext.taggingcapture.internal.util

import androidx.annotation.MainThread
import androidx.annotation.RestrictTo
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.beltevik.sdk.common.DLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * MutableLiveData that delivers each set value only once, to a single observer.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class SingleLiveData<T> : MutableLiveData<T>() {
    companion object {
        private const val LOG_TAG = "SingleLiveData"
    }

    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

        // This only logs. The extra observer is still registered and competes for the same pending
        // flag.
        if (hasActiveObservers()) {
            DLog.e(LOG_TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Forward only pending values
        super.observe(owner, Observer<T> { t ->
            if (pending.compareAndSet(true, false)) {
                // The compare-and-set clears the flag, so nothing is redelivered on resubscription
                // or to other observers until the next setValue.
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Sets the value to null.
     */
    @MainThread
    fun clear() {
        // This assignment goes through setValue, so null is marked pending and delivered like any
        // other value.
        value = null
    }
}
