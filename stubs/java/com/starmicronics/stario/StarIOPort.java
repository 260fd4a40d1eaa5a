// Stand-in for Star StarIO / StarIO Extension (com.starmicronics), which the registry does not
// serve: a receipt printer SDK. The port is where the device begins: "TCP:host" opens a socket to port
// 9100 of that host (e.g. 127.0.0.1); USB and Bluetooth ports have no device here, so searches find
// none and opening them fails. The status is read from the socket: a closed connection is offline.
package com.starmicronics.stario;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StarIOPort {
    private static final int PORT = 9100;
    private final Socket mSocket;

    private StarIOPort(Socket socket) {
        mSocket = socket;
    }

    public static List<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        return new ArrayList<>();
    }

    /**
     * portSettings and context are ignored here, unlike StarIO, which applies portSettings when it
     * opens the port.
     */
    public static synchronized StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        if (portName == null || !portName.toUpperCase().startsWith("TCP:")) {
            throw new StarIOPortException("Cannot open port " + portName);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(portName.substring(4), PORT), timeoutMillis);
        } catch (IOException e) {
            throw new StarIOPortException("Failed to connect to " + portName + ": " + e.getMessage());
        }
        return new StarIOPort(socket);
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        try {
            port.mSocket.close();
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Unlike StarIO, no status is asked of the printer, so coverOpen and receiptPaperEmpty are
     * always false.
     */
    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return readStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return readStatus();
    }

    /**
     * Empty body: unlike StarIO, endCheckedBlock here never waits for printing, so no timeout
     * applies.
     */
    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        try {
            mSocket.getOutputStream().write(data, offset, length);
            mSocket.getOutputStream().flush();
        } catch (IOException e) {
            throw new StarIOPortException("Write failed: " + e.getMessage());
        }
    }

    private StarPrinterStatus readStatus() {
        StarPrinterStatus status = new StarPrinterStatus();
        status.offline = mSocket.isClosed() || !mSocket.isConnected();
        return status;
    }
}
