package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.exception.PrintException;

/**
 * A printable element that encodes itself as ESC/POS bytes for the printer.
 */
abstract class PrintCommand {
    /**
     * get command
     *
     * @return command code
     * @throws PrintException service exception
     */
    abstract byte[] toBytes() throws PrintException;
}
