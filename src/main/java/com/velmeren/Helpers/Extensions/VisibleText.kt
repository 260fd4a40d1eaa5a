/*
 * Sets a TextView's text and marks the view GONE, so it takes no space, when the text is null or
 * empty; a null view is ignored.
 */
package com.velmeren.Helpers.Extensions

import android.view.View
import android.widget.TextView

/**
 * Shows the text, or hides the view when there is none; a missing view is left alone.
 */
fun TextView?.setVisibleText(text: CharSequence?) {
    if (this == null) return
    this.text = text
    visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
