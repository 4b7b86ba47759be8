package com.beltevik.sdk.ext.carmodeviewer.internal.model

import androidx.annotation.RestrictTo
import com.beltevik.sdk.ext.carmodeviewer.model.VdpResult

/**
 * The pager's name for a [VdpResult] from the session server.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
typealias RemoteVDPResult = VdpResult
