/*
 * Commands for an external printer: paper cut and feed, status query, printing one line or a list
 * of lines, reset, and gray level.
 */
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.exception.PrintException;

import java.util.List;

/**
 * An external ESC/POS printer.
 */
public interface IExtPrinter {
    void cutPaper(int mode) throws CommException, PrintException;

    void feedPaper(int feedPixel) throws CommException, PrintException;

    int getStatus() throws CommException;

    void print(List<ILine> lines) throws CommException, PrintException;

    void print(ILine line) throws CommException, PrintException;

    void reset() throws CommException, PrintException;

    void setGrayLevel(int level) throws CommException, PrintException;
}
