package com.beltevik.sdk.ext.sessionshare.share

import proguard.KeepLib

/**
 * Callback that can be used to receive updates of the states of multiple uploading sessions
 * or standalone fyuses.
 */
@KeepLib
interface StatesCallback {

  /**
   * Delivers the states of several uploads in a single call, one map entry per key.
   */
  fun onReceiveStates(states: Map<String, UploadState>)
}
