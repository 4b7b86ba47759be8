package com.beltevik.sdk.camerax.controls

import proguard.KeepLib

/**
 * Control interfaces define operations that the source/input wants to
 * make for exposed consumers (usecase/output).
 */
@KeepLib
interface Control
