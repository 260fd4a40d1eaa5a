/*
 * Shows a list of text items in an AlertDialog and, when given an anchor view, places that dialog
 * at the top-end of the screen level with the anchor. The map and list overloads both reduce to
 * the array form, which builds the dialog and passes it to createActionsMenuDialog for placement
 * and the dismiss listener. That method reads dismissListener as each dialog is created, so
 * setDismissListener must be called before showing a menu.
 */
package com.velmeren.isskit.UI.Components

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Point
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * A dialog-based builder for the floating actions menu.
 * By default uses {@link AlertDialog} for rendering the menu, which can be subclassed for custom implementations.
 * All items in the menu will be displayed as simple text items.
 */
open class ICActionMenuBuilder(
    protected val context: Context
) {
    fun interface ActionMenuListener {
        fun onMenuItemSelected(menuItem: String)
    }

    private var dismissListener: DialogInterface.OnDismissListener? = null

    fun setDismissListener(dismissListener: DialogInterface.OnDismissListener?) {
        this.dismissListener = dismissListener
    }

    fun showActionsMenu(anchorView: View?, itemsToActions: Map<String, Runnable>) {
        // Items appear in the map's key iteration order. A tapped label is looked up again, and a
        // label with no Runnable is ignored.
        val items = itemsToActions.keys.toTypedArray()

        showActionsMenu(anchorView, items) {
            itemsToActions[it]?.run()
        }
    }

    fun showActionsMenu(anchorView: View?, items: List<String>, actionMenuListener: ActionMenuListener?) {
        val itemsArray = items.toTypedArray()

        showActionsMenu(anchorView, itemsArray, actionMenuListener)
    }

    fun showActionsMenu(anchorView: View?, itemsArray: Array<String>, actionMenuListener: ActionMenuListener?) {
        val builder = AlertDialog.Builder(context).apply {
            // The index which points into itemsArray, so the listener receives the shown label. A
            // null listener makes a tap only close the dialog.
            setItems(itemsArray) { _, which ->
                actionMenuListener?.onMenuItemSelected(itemsArray[which])
            }
        }

        createActionsMenuDialog(anchorView, builder).show()
    }

    protected fun createActionsMenuDialog(anchorView: View?, dialogBuilder: AlertDialog.Builder): AlertDialog {
        return dialogBuilder.create().apply {
            window?.run {
                attributes = attributes?.apply {
                    gravity = Gravity.TOP or Gravity.END

                    // Without an anchor, the dialog keeps only the gravity and sits in the top-end
                    // corner.
                    anchorView?.let {
                        val location = IntArray(2)
                        val size = Point()

                        (this@ICActionMenuBuilder.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?)?.defaultDisplay?.run {
                            getSize(size)
                        }

                        anchorView.getLocationOnScreen(location)

                        y = location[1]
                        // With END gravity, x counts from the right edge: on a 1080-pixel-wide
                        // screen, an anchor at x=900 and width 100 gives 1080-900-100=80.
                        x = size.x - location[0] - anchorView.width
                        verticalMargin = 0f
                        horizontalMargin = 0f
                    }
                }
            }

            // Set on every dialog this method creates, including those built by subclasses.
            setOnDismissListener(this@ICActionMenuBuilder.dismissListener)
        }
    }
}
