package com.beltevik.sdk.ext.carmodeflow.widget

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.RestrictTo

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Fab button which can be locked in a hidden state. Once [lockHidden] was called, [show] and
 * [hide] have no effect anymore.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CustomFab : FloatingActionButton {
  /**
   * Once set, nothing in this class clears it again, so the lock is permanent for this instance.
   */
  private var locked = false

  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
    context, attrs,
    defStyleAttr
  )

  fun lockHidden() {
    // Hides before locking, because the overridden hide() ignores calls once locked is true.
    hide()
    locked = true
  }

  override fun hide() {
    if (!locked) {
      super.hide()
    }
  }

  override fun show() {
    if (!locked) {
      super.show()
    }
  }
}
