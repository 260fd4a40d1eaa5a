package com.pax.gl.extprinter.inf;

/**
 * One printable line: text, barcode or bitmap.
 */
public interface ILine {
}
