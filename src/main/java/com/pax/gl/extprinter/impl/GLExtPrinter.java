/*
 * Factory returning an ESC/POS printer bound to the given comm listener and paper length.
 */
package com.pax.gl.extprinter.impl;

import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;

public class GLExtPrinter {
    /**
     * get ESC POS printer
     */
    public static IExtPrinter createEscPosPrinter(ICommListener commListener, int paperLength){
        return new EscPosPrinter(commListener, paperLength);
    }
}
