/*
 * Adapts an INormalConnection to ProxyPosConnection. open and close pass straight through, and
 * exchange sends a request and then waits for the reply, each step bounded by TIMEOUT.
 */
package com.pax.poslink.usb;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.proxy.ProxyPosConnection;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * The type Usb pos connection.
 */
public class UsbPosConnection implements ProxyPosConnection {
    /**
     * The Connection.
     */
    private final INormalConnection connection;
    /**
     * The constant TIMEOUT.
     */
    public static final int TIMEOUT = 90 * 1000 / 6;

    /**
     * Instantiates a new Usb pos connection.
     *
     * @param connection the connection
     */
    public UsbPosConnection(INormalConnection connection) {
        this.connection = connection;
    }

    @Override
    public int open() {
        return connection.open();
    }

    @Override
    public void close() {
        connection.close();
    }

    @Override
    public int exchange(String send, StringBuffer recvBuffer) {
        String errorInfo = "";
        long start_time = System.currentTimeMillis();
        // TIMEOUT is 90 * 1000 / 6 = 15000, and it bounds both the send and the receive.
        int returnResult = writeData(send, TIMEOUT);
        long send_end_time = 0;
        long recv_end_time = 0;
        if (returnResult < 0) {
            LogStaticWrapper.getLog().v("Send data to pos error when exchanging message.");
            return returnResult;
        }

        send_end_time = System.currentTimeMillis();

        returnResult = recvData(recvBuffer, TIMEOUT);
        // A receive failure is only logged, and its code is still returned: -1 is logged as a
        // connection error and any other negative value as a timeout.
        if (returnResult < 0) {
            if (returnResult == -1) {
                errorInfo = "CONNECT ERROR";
            } else {
                errorInfo = "TIME OUT";
            }
            LogStaticWrapper.getLog().v("receive data from pos error ret: " + errorInfo);
        }

        // Send and receive durations are logged only when the whole exchange took over 30 seconds.
        recv_end_time = System.currentTimeMillis();
        //如果大于半分钟：打印发送接收的时间
        if (recv_end_time - start_time > 30 * 1000) {
            LogStaticWrapper.getLog().v("Exchange write Time: " + (send_end_time - start_time) + " Recv Time:" + (recv_end_time - send_end_time));
        }
        return returnResult;
    }

    @Override
    public int writeData(String wrBuf, int timeout) {
        // The connection is reset before every write.
        connection.reset();
        return connection.syncWrite(wrBuf, timeout);
    }

    @Override
    public int recvData(final StringBuffer rdBuf, int timeout) {
        return RecvHandler.doRecv(rdBuf, timeout, new RecvHandlerExecutor() {

            @Override
            public int onDoRecv(byte[] data, int length, int timeout) {
                // Each read asks for the full length of the array that RecvHandler supplies.
                return connection.syncRead(data, data.length, timeout);
            }

        });
    }
}
