/*
 * Returns the activity's ViewModelStore on each call, so ViewModels stored through it live as long
 * as that activity.
 */
package com.beltevik.sdk.ext.carmodeflow

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class CarSessionNavViewModelStore(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
