/*
 * Fyuse use case that pairs CarFyuseFabric with the base Camera2ImuSource session setup.
 */
package com.beltevik.sdk.camerax.usecase

import com.beltevik.sdk.camerax.internal.fabrics.CarFyuseFabric

import proguard.KeepLib

@KeepLib
object CarFyuseUseCase : BaseFyuseUseCase<CarFyuseFabric>() {
    override val fabricClass: Class<out CarFyuseFabric>
        get() = CarFyuseFabric::class.java
}
