package com.beltevik.sdk.ext.carmodeflow.model

import proguard.KeepLib

/**
 * A Category model representing interior, exterior, and miscellaneous photos.
 *
 * @property key The category value
 */
@KeepLib
enum class Category(val key: String) {
  INTERIOR("Interior"),
  EXTERIOR("Exterior"),
  MISCELLANEOUS("Miscellaneous");

  companion object {
    fun findByKey(key: String): Category {
      // Never returns null: any key not matched exactly, including a different case such as
      // "interior", falls back to MISCELLANEOUS.
      return values().find { it.key == key } ?: MISCELLANEOUS
    }
  }
}
