/*
 * Shows the app sections as a popup menu with the current one checked, and passes the chosen
 * section to the navigate callback.
 */
package app.valtezo.vpn

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

object AppNavigation {
    fun show(context: Context, anchor: View, selected: AppSection, navigate: (AppSection) -> Unit) {
        PopupMenu(context, anchor).apply {
            // Each item id is ordinal + 1 and its order is the ordinal, so the menu follows the
            // enum order and the click handler maps ids back by subtracting 1.
            AppSection.entries.forEach { section ->
                menu.add(Menu.FIRST, section.ordinal + 1, section.ordinal, section.title).apply {
                    isCheckable = true
                    isChecked = section == selected
                }
            }
            // With exclusive set, the group behaves as a single choice and only one item shows as
            // checked.
            menu.setGroupCheckable(Menu.FIRST, true, true)
            setOnMenuItemClickListener { item ->
                AppSection.entries.getOrNull(item.itemId - 1)?.let(navigate)
                // An id that maps to no section is ignored, but the click is still reported as
                // handled.
                true
            }
        }.show()
    }
}
