/*
 * Bolds the first occurrence of a resource pattern inside a text. One extension applies this to a
 * TextInputLayout's helper text and the other to a TextView's current text. Both do nothing on a
 * null receiver and pass the strings to createBoldSpanText.
 */
package com.velmeren.Helpers.Extensions

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout?.setBoldHelperText(textId: Int, patternId: Int) {
    this?.context?.let { context ->
        val text = context.getString(textId)
        val pattern = context.getString(patternId)
        helperText = createBoldSpanText(text, pattern)
    }
}

fun TextView?.setBoldText(patternId: Int) {
    if (this != null) {
        val text = this.text.toString()
        val pattern = this.context.getString(patternId)
        this.text = createBoldSpanText(text, pattern)
    }
}

fun createBoldSpanText(text: String, pattern: String): SpannableString {
    val str = SpannableString(text)
    val offset = text.indexOf(pattern)
    val end = offset + pattern.length

    // indexOf gives -1 when the pattern is missing, so the text comes back with no span; end is
    // computed earlier but is unused in that case.
    if (offset < 0) return str

    str.setSpan(StyleSpan(Typeface.BOLD), offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return str
}
