/*
 * Size choices for ASCII text in a text unit; default NORMAL.
 */
package com.pax.gl.extprinter.entity;

public enum EAsciiFontSize {
    NORMAL,
    SMALL;
}
