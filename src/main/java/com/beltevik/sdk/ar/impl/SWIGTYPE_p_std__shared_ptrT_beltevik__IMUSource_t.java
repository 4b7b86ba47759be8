/*
 * Holds an opaque native address as a long. The second constructor argument is ignored, and
 * getCPtr returns 0 for null.
 */
package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

@KeepNative
class SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_std__shared_ptrT_beltevik__IMUSource_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
