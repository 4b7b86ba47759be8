package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.internal.fabrics.FyuseFabric

import proguard.KeepLib

/**
 *
 * A recording mode built to capture spatial data.
 *
 */

@KeepLib
object FyuseUseCase : BaseFyuseUseCase<FyuseFabric>() {
    /**
     * Uses FyuseFabric with the audio restriction and FPS settings from BaseFyuseUseCase.
     */
    override val fabricClass: Class<out FyuseFabric>
        get() = FyuseFabric::class.java
}
