/*
 * When invoked, returns the wrapped activity's default ViewModelProvider.Factory, so ViewModels
 * are created with that activity's standard factory.
 */
package com.beltevik.sdk.ext.carmodeflow

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class CarSessionPlaylistFactoryProvider(private val activity: ComponentActivity) :
    () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
