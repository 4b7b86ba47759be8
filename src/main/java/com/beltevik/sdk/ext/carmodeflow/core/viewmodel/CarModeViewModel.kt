package com.beltevik.sdk.ext.carmodeflow.core.viewmodel

import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory

/**
 * The preview's name for the flow's state: the same [CarModeFlowViewModel] that every screen of
 * the flow shares, built by the same factory.
 */
typealias CarModeViewModel = CarModeFlowViewModel

internal typealias CarModeViewModelFactory = SessionViewModelFactory
