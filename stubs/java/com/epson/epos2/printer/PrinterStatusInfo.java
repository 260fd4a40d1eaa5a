// Stand-in for the Epson ePOS2 SDK (com.epson.epos2), which the registry does not serve: a
// receipt printer SDK. The printer's status after a job.
package com.epson.epos2.printer;

/**
 * Only the connection status is kept here; the SDK's class also reports paper, cover, drawer,
 * error and more.
 */
public class PrinterStatusInfo {
    private final int mConnection;

    public PrinterStatusInfo(int connection) {
        mConnection = connection;
    }

    public int getConnection() {
        return mConnection;
    }
}
