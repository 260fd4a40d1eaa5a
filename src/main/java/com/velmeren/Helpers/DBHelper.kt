/*
 * Adds extension functions that let a Cursor read columns by name instead of by index. Each one
 * looks up the index with getColumnIndex and then calls the matching index-based getter. optInt
 * combines isNull and getInt so that a null column reads as null.
 */
package com.velmeren.Helpers

import android.database.Cursor

fun Cursor.getString(columnName: String): String? {
    return this.getString(this.getColumnIndex(columnName))
}

fun Cursor.getLong(columnName: String): Long {
    return this.getLong(this.getColumnIndex(columnName))
}

fun Cursor.getInt(columnName: String): Int {
    return this.getInt(this.getColumnIndex(columnName))
}

fun Cursor.getDouble(columnName: String): Double {
    return this.getDouble(this.getColumnIndex(columnName))
}

fun Cursor.getFloat(columnName: String): Float {
    return this.getFloat(this.getColumnIndex(columnName))
}

fun Cursor.getBool(columnName: String): Boolean {
    // Only a stored 1 reads as true, so 0, 2 and other values are all false.
    return this.getInt(this.getColumnIndex(columnName)) == 1
}

fun Cursor.isNull(columnName: String): Boolean {
    return this.isNull(this.getColumnIndex(columnName))
}

fun Cursor.optInt(columnName: String): Int? {
    return if (isNull(columnName)) null else getInt(columnName)
}
