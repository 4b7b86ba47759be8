package com.beltevik.sdk.viewer.request.target

import proguard.KeepLib

/**
 * Interface that defines the target to which the [Fyu] should be bound and handled.
 */
@KeepLib
interface Target
