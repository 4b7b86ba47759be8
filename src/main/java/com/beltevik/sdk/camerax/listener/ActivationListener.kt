package com.beltevik.sdk.camerax.listener

/**
 * Exposes a mutable active state.
 */
interface ActivationListener {
    /**
     * Declared as var, so implementers must provide a setter as well as a getter.
     */
    var isActive: Boolean
}
