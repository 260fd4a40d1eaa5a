/*
 * Horizontal placement choices for barcode, bitmap and text-unit lines.
 */
package com.pax.gl.extprinter.entity;

public enum EAlign {
    LEFT,
    CENTER,
    RIGHT;
}
