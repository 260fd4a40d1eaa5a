/*
 * Wraps messages the same way as HttpConnection, but with an https prefix and over the TLS socket
 * of SSLConnection. Framing or encoding failures are caught and logged instead of thrown, and the
 * send still goes ahead.
 */
package com.pax.poslink.network;

import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.internal.util.CommUtil;
import com.pax.poslink.util.LogStaticWrapper;

public class HttpsConnection extends SSLConnection{

    public HttpsConnection(String ip, int port, int timeOut) {
        super(ip, port, timeOut);
    }

    public HttpsConnection(String ip, int port, int timeOut, LogStaticWrapper.ILog log) {
        super(ip, port, timeOut, log);
    }

    @Override
    public void send(String data) {

        // Message to Https format
        String urlData = "";

        // ProcessNo.1   message to send buffer
        byte sendBuf[] = null;
        try {
            byte[] bytes = CommUtil.getSendBuf(data);
            sendBuf = bytes;
            // ProcessNo.2      byte to base64
            urlData = BASE64Encoder.encode(sendBuf);
        } catch (Exception e) {
			Log.exceptionLog(e);
            urlData = null;
        }

        urlData = "https://" + ip + ":" + port + "?" + urlData;
        // The plain message is logged here because SSLConnection.send skips logging for this
        // class, so the encoded URL form is not logged as well.
        getLog().v(Log.convert2Hex(data, Log.CONVERT_HEX_SEND));
        super.send(urlData);
    }

}
