/*
 * Thrown when a value needs more bits than its binary field allows.
 */
package com.beltevik.sdk.viewer.internal.analytics

class OverflowException(msg: String?) : Exception(msg)
