/*
 * Sends a message over plain TCP as an HTTP-style line. The message is framed into bytes,
 * Base64-encoded and appended as the query of an http URL built from ip and port. Connecting,
 * receiving and closing are inherited unchanged from TcpConnection.
 */
package com.pax.poslink.network;

import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class HttpConnection extends TcpConnection {

    public HttpConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    public HttpConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        super(ip, port, timeOut, log);
    }

    @Override
    public void send(String data) throws IOException {

        // Message to Http format
        String urlData = "";

        // ProcessNo.1      message to send buffer
        byte sendBuf[] = CommUtil.getSendBuf(data);

        // ProcessNo.2      byte to base64
        urlData = BASE64Encoder.encode(sendBuf);

        urlData = "http://" + ip + ":" + port + "?" + urlData;
        // The plain message is logged here, before encoding, because TcpConnection.send skips its
        // own logging for this class.
        getLog().v(Log.convert2Hex(data, Log.CONVERT_HEX_SEND));
        super.send(urlData);
    }

}
