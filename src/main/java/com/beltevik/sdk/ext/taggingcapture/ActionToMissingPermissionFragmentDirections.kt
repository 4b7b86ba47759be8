/*
 * Builds the navigation request to the missing-permission screen, packing the permission names and
 * two display flags into a Bundle; only the companion factory creates instances.
 */
package com.beltevik.sdk.ext.taggingcapture

import android.os.Bundle
import androidx.navigation.NavDirections

class ActionToMissingPermissionFragmentDirections private constructor() {
  private data class ActionToMissingPermissionFragment(
    val permissions: Array<String>,
    val dark: Boolean = true,
    val exitOnBack: Boolean = false
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_to_missing_permission_fragment

    override fun getArguments(): Bundle {
        val result = Bundle()
        result.putStringArray("permissions", this.permissions)
        result.putBoolean("dark", this.dark)
        result.putBoolean("exitOnBack", this.exitOnBack)
        return result
      }
  }

  public companion object {
    /**
     * permissions has no default, so every caller must pass the array, while dark falls back to
     * true and exitOnBack to false.
     */
    public fun actionToMissingPermissionFragment(
      permissions: Array<String>,
      dark: Boolean = true,
      exitOnBack: Boolean = false
    ): NavDirections = ActionToMissingPermissionFragment(permissions, dark, exitOnBack)
  }
}
