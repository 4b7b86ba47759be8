/*
 * Builds the navigation action to the missing-permission screen by forwarding all three arguments
 * to ActionToMissingPermissionFragmentDirections, with the same defaults as
 * MissingPermissionFragmentArgs: dark = true and exitOnBack = false.
 */
package com.beltevik.sdk.ext.taggingcapture.ui

import androidx.navigation.NavDirections
import com.beltevik.sdk.ext.taggingcapture.ActionToMissingPermissionFragmentDirections

class MissingPermissionFragmentDirections private constructor() {
  companion object {
    fun missingPermission(
      permissions: Array<String>,
      dark: Boolean = true,
      exitOnBack: Boolean = false
    ): NavDirections =
        ActionToMissingPermissionFragmentDirections.actionToMissingPermissionFragment(
        permissions = permissions,
        dark = dark,
        exitOnBack = exitOnBack)
  }
}
