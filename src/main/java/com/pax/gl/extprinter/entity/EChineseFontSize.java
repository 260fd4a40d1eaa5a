/*
 * Size choices for Chinese text in a text unit; default NORMAL.
 */
package com.pax.gl.extprinter.entity;

public enum EChineseFontSize {
    NORMAL,
    SMALL;
}
