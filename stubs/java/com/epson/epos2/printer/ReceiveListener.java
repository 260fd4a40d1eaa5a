// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. Told of the result of each sendData().
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
