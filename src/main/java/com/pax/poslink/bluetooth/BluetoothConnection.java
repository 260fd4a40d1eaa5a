/*
 * Adapts an IBluetoothConnection to INormalConnection and turns BluetoothException failures into
 * integer status codes. open probes the link, then connects to the stored address with the stored
 * timeout. syncRead and syncWrite set the link's timeout before each transfer. close does nothing,
 * so the underlying link is left as it is.
 */
package com.pax.poslink.bluetooth;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.internal.util.CommUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class BluetoothConnection implements INormalConnection {
    private IBluetoothConnection connection;

    private String address;
    private int connectTimeout;

    public BluetoothConnection(IBluetoothConnection connection, String address, int connectTimeout) {
        this.connection = connection;
        this.address = address;
        this.connectTimeout = connectTimeout;

    }

    @Override
    public int open() {
        try {
            connection.checkIsConnect();
            connection.connect(connectTimeout, address);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void reset() {
        connection.reset();

    }

    @Override
    public int syncRead(byte[] buf, int len, int timeoutInMillis) {

        try {
            connection.setRecvTimeout(timeoutInMillis);
            byte[] recvData = connection.recv(len);

            // The copy is limited to len, so buf is never written past len bytes; for example, len
            // 5 with 8 bytes received copies 5 and returns 5. A link failure returns 0, which
            // looks the same as receiving no data.
            int recvLen = Math.min(recvData.length, len);
            System.arraycopy(recvData, 0, buf, 0, recvLen);
            return recvLen;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public int syncWrite(String data, int timeoutInMillis) {
        // Returns 0 on success, -12 when the link fails to send, and -11 when CommUtil.getSendBuf
        // fails with an encoding or other I/O error. The encoding catch comes first because
        // UnsupportedEncodingException is an IOException.
        try {
            connection.setSendTimeout(timeoutInMillis);
            byte[] sendBuf = CommUtil.getSendBuf(data);
            connection.send(sendBuf);
            return 0;
        } catch (BluetoothException e) {
            e.printStackTrace();
            return -12;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -11;
        } catch (IOException e) {
            return -11;
        }
    }

    @Override
    public boolean portTxPoolCheck() {

        return true;
    }
}
