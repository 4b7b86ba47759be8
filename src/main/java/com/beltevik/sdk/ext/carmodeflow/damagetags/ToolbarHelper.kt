package com.beltevik.sdk.ext.carmodeflow.damagetags

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import com.beltevik.sdk.ext.carmodeflow.R
import com.beltevik.sdk.ext.ui.popup.TooltipPopup
import com.beltevik.sdk.ext.utils.setThemeTintColor

/**
 * Adds an info icon to the toolbar which acts as a toggle for the [TooltipPopup] with helpful information.
 * The popup is registered as an observer of the given lifecycle.
 */
fun Toolbar.addInfoItem(lifecycle: Lifecycle, text: String): TooltipPopup {
  val tooltip = TooltipPopup(context)
  // The popup follows the given lifecycle, and the caller gets this same instance back.
  lifecycle.addObserver(tooltip)
  val item = menu.add(Menu.NONE, R.id.menu_info, Menu.NONE, context.getString(R.string.fyu_more_info)).apply {
    setIcon(R.drawable.fyu_ico_info)
    icon.setThemeTintColor(this@addInfoItem.context, R.attr.colorOnImmersiveBackground)
  }

  // Toggle state captured by the listener: false shows the info icon, and true shows the hide icon
  // with the tooltip open.
  var open = false
  item.setOnMenuItemClickListener { menuItem ->
    if (open) {
      menuItem.setIcon(R.drawable.fyu_ico_info)
      menuItem.icon.setThemeTintColor(context, R.attr.colorOnImmersiveBackground)
      tooltip.hide()
    } else {
      menuItem.setIcon(R.drawable.fyu_ico_hide)
      menuItem.icon.setThemeTintColor(context, R.attr.colorOnImmersiveBackground)
      // Looks up the item's own view inside the toolbar by its id and uses it as the tooltip
      // anchor.
      tooltip.show(findViewById(menuItem.itemId), -50, 0, text)
    }
    open = !open
    // Returning true consumes the click.
    true
  }
  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  return tooltip
}

/**
 * Adds a guide icon which invokes [onClick] with the toolbar's context.
 */
fun Toolbar.addGuideItem(
  visible: Boolean = true,
  onClick: (Context) -> Unit,
) {
  val item = menu.add(Menu.NONE, R.id.menu_guide, Menu.NONE, context.getString(R.string.fyu_guide)).apply {
    setIcon(R.drawable.fyu_ico_help)
    icon.setThemeTintColor(this@addGuideItem.context, R.attr.colorOnImmersiveBackground)
  }

  // The context passed on is the toolbar's own, not the menu item's.
  item.setOnMenuItemClickListener {
    onClick(context)
    true
  }
  item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
  item.isVisible = visible
}
