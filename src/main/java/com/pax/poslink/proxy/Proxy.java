package com.pax.poslink.proxy;

import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.device.FieldSplitter;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.HandleResult;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

public class Proxy {

    public static final String CMD_P00_REQUEST_CONNECT = "P00";
    public static final String CMD_P01_RESPONSE_CONNECT = "P01";
    public static final String CMD_P02_REQUEST_SEND = "P02";
    public static final String CMD_P03_RESPONSE_SEND = "P03";
    public static final String CMD_P04_REQUEST_RECV = "P04";
    public static final String CMD_P05_RESPONSE_RECV = "P05";
    public static final String CMD_P06_REQUEST_DISCONECT = "P06";
    public static final String CMD_P07_RESPONSE_DISCONECT = "P07";

    public static final String HOST_CONNECT_ERROR = "HOST_CONNECT_ERROR";
    public static final String POS_CONNECT_ERROR = "POS_CONNECT_ERROR";
    public static final String PROCESS_POS_MESSAGE_SUCCESS = "Process POS Message success";

    public static String packRequest(String cmd, String resultCode, String resultMessage, String hostMessage) {
        StringBuilder packet = new StringBuilder(cmd);

        packet.append("\u001c").append("1.63");
        packet.append("\u001c").append(resultCode);
        packet.append("\u001c").append(resultMessage);

        // result message is padded to 32 characters
        if (resultMessage.length() < 32) {
            for (int i = 0; i < 32 - resultMessage.length(); ++i) {
                packet.append(" ");
            }
        }

        if (cmd.equals(CMD_P01_RESPONSE_CONNECT)
                || cmd.equals(CMD_P03_RESPONSE_SEND)
                || cmd.equals(CMD_P07_RESPONSE_DISCONECT))
        {
            packet.append("\u0003");
        } else if (cmd.equals(CMD_P05_RESPONSE_RECV)) {
            packet.append("\u001c").append(hostMessage);
            packet.append("\u0003");
        }

        packet.append(POSLinkCommon.lrc(packet.toString()));

        return "\u0002" + packet.toString();
    }

    public static RespondsMsg unpack(String message) {
        String tmp = FieldSplitter.getField(message, "\u0003", 0, 1);
        String cmd = FieldSplitter.getField(tmp, "\u001c", 1, 1);

        String hostMsg = "";
        String url = "";
        int expectedLen = 0;
        int timeout = 5000;
        int port = 0;

        if (cmd.equals(CMD_P00_REQUEST_CONNECT)) {
            url = FieldSplitter.getField(tmp, "\u001c", 3, 1);
            port = HexUtil.parseIntSafe(FieldSplitter.getField(tmp, "\u001c", 4, 1));
        } else if (cmd.equals(CMD_P02_REQUEST_SEND)) {
            hostMsg = FieldSplitter.getField(tmp, "\u001c", 3, 1);
        } else if (cmd.equals(CMD_P04_REQUEST_RECV)) {
            expectedLen = HexUtil.parseIntSafe(FieldSplitter.getField(tmp, "\u001c", 3, 1));
            timeout = HexUtil.parseIntSafe(FieldSplitter.getField(tmp, "\u001c", 4, 1));
        }

        return new RespondsMsg(cmd, hostMsg, expectedLen, timeout, url, port);
    }

    public static boolean isError(int ret) {
        return ret < 0;
    }

    public static class RespondsMsg {
        public String cmd;
        public String hostMessage;
        public int expectLen;
        public int timeout;
        public String url;
        public int urlPort;

        public RespondsMsg(String cmd, String hostMessage, int expectLen, int timeout, String url, int urlPort) {
            this.cmd = cmd;
            this.hostMessage = hostMessage;
            this.expectLen = expectLen;
            this.timeout = timeout;
            this.url = url;
            this.urlPort = urlPort;
        }

        @Override
        public String toString() {
            return String.format(
                    "%n cmd:%s %n hostMessage:%s %n expectLen:%d %n timeout:%d %n url:%s %n urlPort:%d",
                    cmd, hostMessage, expectLen, timeout, url, urlPort
            );
        }
    }

    private ProxyPosConnection posConnection;
    private ProxyHostConnection hostConnection;
    private List<CommandHandler> handlers;

    public Proxy(ProxyPosConnection posConnection, ProxyHostConnection hostConnection, List<CommandHandler> handlers) {
        this.posConnection = posConnection;
        this.hostConnection = hostConnection;
        this.handlers = handlers;
    }

    public ProxyPosConnection getPosConnection() {
        return posConnection;
    }

    public String proxyProcess(String posRequest) {
        String sendToPos = "";
        try {
            //Parse P00
            RespondsMsg requestMsg = null;
            try {
                String p00Content = FieldSplitter.getField(posRequest, "\u0003", 0, 1);
                String command = FieldSplitter.getField(p00Content, "\u001c", 0, 1);
                String url = FieldSplitter.getField(p00Content, "\u001c", 2, 1);
                int port = HexUtil.parseIntSafe(FieldSplitter.getField(p00Content, "\u001c", 3, 1));
                int timeout = HexUtil.parseIntSafe(FieldSplitter.getField(p00Content, "\u001c", 4, 1));
                requestMsg = new RespondsMsg(command, "", 0, timeout, url, port);
            } catch (Exception e) {
                e.printStackTrace();
                Log.exceptionLog(e);
            }

            //Open USB Connection
            if (posConnection.open() < 0) {
                LogStaticWrapper.getLog().v("OPEN USB CONNECTION ERROR");
                return POS_CONNECT_ERROR;
            }

            //Handle command;
            for (CommandHandler handler : handlers) {
                if (handler.shouldHandleTheCommand(requestMsg.cmd)) {
                    if (handler instanceof CommandP00Handler) {
                        HandleResult sendResult = ((CommandP00Handler) handler).handleFirstP00(posRequest, requestMsg, posConnection, hostConnection);
                        // action 1 finishes processing, action 2 sends the message to the POS
                        if (sendResult.action == 1) {
                            return sendResult.msg;
                        } else if (sendResult.action == 2) {
                            sendToPos = sendResult.msg;
                        }
                        break;
                    }
                }
            }

            //Exchange data with POS, recv response and handle it
            while (true) {
                StringBuffer sb = new StringBuffer();
                int ret = posConnection.exchange(sendToPos, sb);
                if (isError(ret)) {
                    return POS_CONNECT_ERROR;
                }

                RespondsMsg responseMsg = unpack(sb.toString());
                String copyOfResponsePacketToPos = sb.toString();

                HandleResult receiveResult = null;
                for (CommandHandler handler : handlers) {
                    if (handler.shouldHandleTheCommand(responseMsg.cmd)) {
                        receiveResult = handler.handle(copyOfResponsePacketToPos, responseMsg, posConnection, hostConnection);
                        break;
                    }
                }
                if (receiveResult == null) {
                    continue;
                }

                if (receiveResult.action == 1) {
                    return receiveResult.msg;
                } else if (receiveResult.action == 2) {
                    sendToPos = receiveResult.msg;
                }
            }
        } finally {
            for (CommandHandler handler : handlers) {
                if (handler instanceof CommandP04Handler) {
                    ((CommandP04Handler) handler).clear();
                }
            }
            posConnection.close();
            hostConnection.disconnect();
        }
    }
}
