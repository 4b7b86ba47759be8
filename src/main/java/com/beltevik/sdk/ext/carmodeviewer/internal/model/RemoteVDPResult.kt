package com.beltevik.sdk.ext.carmodeviewer.internal.model

import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult

/**
 * The pager's name for a [VdpResult] from the session server.
 */
typealias RemoteVDPResult = VdpResult
