/*
 * Builds the ProcessBase that matches a communication type. UART gives ProcessWithCable over a
 * UartConnection, TCP and SSL give SocketTransaction, and HTTP and HTTPS give RequestProcess,
 * choosing an OkHttp-based connection only for the PJ protocol. Any other commType yields null,
 * and the log is attached only to a created process.
 */
package com.pax.poslink;

import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.network.HttpConnection;
import com.pax.poslink.network.HttpsConnection;
import com.pax.poslink.network.OkHttpConnection;
import com.pax.poslink.network.OkHttpsConnection;
import com.pax.poslink.network.SSLConnection;
import com.pax.poslink.network.TcpConnection;
import com.pax.poslink.uart.UartConnection;
import com.pax.poslink.util.LogStaticWrapper;

public class ProcessFactoryDefault {
    public ProcessBase create(String commType, CommSetting commSetting, ProtocolType protocolType, LogStaticWrapper.ILog log) {
        ProcessBase process = null;
        // commType must not be null, since equals is called on it.
        if (commType.equals(CommSetting.UART)) {
            process = new ProcessWithCable(new UartConnection(commSetting.getSerialPort(), commSetting.getBaudRate()));
        } else {
            String ip = commSetting.getDestIP();
            // The IP and port are read for every non-UART type.
            int port = HexUtil.parseIntSafe(commSetting.getDestPort());

            if (commType.equals(CommSetting.TCP)) {
                process = new SocketTransaction(new TcpConnection(ip, port, 15000, log));
            } else if (commType.equals(CommSetting.SSL)) {
                process = new SocketTransaction(new SSLConnection(ip, port, 5000, log));
            } else if (commType.equals(CommSetting.HTTP)) {
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    process = new RequestProcess(new OkHttpConnection(ip, port, 15000, log));
                } else {
                    process = new RequestProcess(new HttpConnection(ip, port, 15000, log));
                }
            } else if (commType.equals(CommSetting.HTTPS)) {
                // A null protocolType falls through to HttpsConnection, whose timeout argument is
                // 5000 rather than 15000.
                if (protocolType != null && protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    process = new RequestProcess(new OkHttpsConnection(ip, port, 15000, log));
                } else {
                    process = new RequestProcess(new HttpsConnection(ip, port, 5000, log));
                }
            }
        }
        if (process != null)
            process.setLog(log);
        return process;
    }

    /**
     * Defaults to PROTOCOL_TYPE_OLD, so HTTP and HTTPS use HttpConnection and HttpsConnection.
     */
    public ProcessBase create(String commType, CommSetting commSetting, LogStaticWrapper.ILog log) {
        return create(commType, commSetting, ProtocolType.PROTOCOL_TYPE_OLD, log);
    }
}
