package com.pax.poslink;

import com.pax.poslink.connection.INormalConnection;
import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.proxy.Proxy;
import com.pax.poscomm.utils.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * USB process class: handle USB link transaction
 */
public class ProcessWithCable extends ProcessBase {
    /**
     * send messages timeout
     */
    public static final int TIMEOUT_WRITE = 5000;
    /**
     * CMD define
     */
    public static final String CMD_A_09 = "A09";
    /**
     * - 2: if POS issues eot rather than resp
     */
    public final static int TIMEOUT_ERROR = -2;
    /**
     * time out value
     */
    public final static int TIMEOUT_S = 800;
    /**
     * time out value
     */
    public static final int TIMEOUT_L = 1000;

    /**
     * the waiting timeout of tx send pool
     */
    public static final int TIMEOUT_PORTTXPOOLCHECK = 5;

    private INormalConnection connection;
    private String lastPacket;
    private Proxy proxy ;

    /**
     * Compute the read timeout for a given read length
     *
     * @param times read length
     * @return timeout tick
     */
    public static int computeTimeout(int times) {
        return 25 / ((133 - times) / 33);
    }

    /**
     * create a process for USB,match USB call parameters
     *
     * @param connection implementation for USB connection
     */
    public ProcessWithCable(INormalConnection connection) {

        this.connection = connection;
    }

    /**
     * receive response from pos
     *
     * @param sb output response
     * @return 0: complete, -1: time out, -2: recv eot rather than response,
     * -3: recv data error, -4: recv eot error
     */
    private int receiveResponse(StringBuilder sb, boolean isLastCmd)
            throws IOException {
        final String FS = '\u001c' + "";

        for (int nackCount = 0; nackCount < 6; nackCount++) {
            //计算总的超时时间，如果超时会直接退出
            if (isTimedOut(isLastCmd)) {
                transResult.Msg = ProcessTransResult.RECV_EOT_ERROR;
                getLog().v(transResult.Msg);
                return -4;
            }

            if (nackCount == 5) { //如果发送NACK次数过多，则中断
                getLog().e("TIME OUT");
                return -1;
            }
            while (!isTimedOut(isLastCmd)) {
                List<Byte> recvData = new ArrayList<Byte>(4096);
                int size = 1; // receive length at most each time

                //重复循环 直到读取到完整的数据包为止（如果正常）
                do {
                    if (isTimedOut(isLastCmd)) {
                        getLog().e("TIME OUT");
                        return -1;
                    }

                    if (cancelFlag == 1 && recvData.size() == 0) { //收到取消请求，向机器发送取消命令
                        StringBuffer sendData = new StringBuffer();
                        packCancelCommand(sendData);
                        connection.reset();
                        int ret = connection.syncWrite(sendData.toString(), TIMEOUT_WRITE);
                        if (ret < 0) {
                            transResult.Msg = ProcessTransResult.SEND_CANCEL_CMD_ERROR;
                            getLog().v(transResult.Msg);
                            return -1;
                        }
                        cancelFlag = 2; //写完后设为2，表明下一个包开始无需再次发送取消命令
                        getLog().v(Log.convert2Hex(sendData.toString(), Log.CONVERT_HEX_SEND));
                    }
                    byte[] buffer = new byte[size];
                    int len = connection.syncRead(buffer, size, computeTimeout(size));
                    if (len > 0) {
                        ArrayUtil.addByteArray(recvData, buffer, 0, len);
                        //动态加大读取的大小 防止读取的不完整
                        size = Math.min(size*2,100);
                    } else if (len == -1) {
                        return -3;
                    }
                } while (!isCompleteFrame(recvData));//重复读取，直到读取了完整的数据包结束

                //得到一整包
                if (recvData.size() == 0) {
                    connection.reset();
                    //空包时回复NAK
                    String nack = String.valueOf('\u0015');
                    connection.syncWrite(nack, TIMEOUT_WRITE);
                    break;
                }

                //if EOT received
                if (isEotReceived(recvData)) {
                    getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(recvData), 0, recvData.size(), Log.CONVERT_HEX_RECV));
                    if (sb.length() == 0) {
                        return TIMEOUT_ERROR;
                    }
                    return 0;
                } else {//no eot
                    String resp = new String(ArrayUtil.byteListToArray(recvData), "iso-8859-1");
                    getLog().v("Receive length =" + resp.length());
                    if (POSLinkCommon.checkLrc(recvData)) {
                        //A35状态上报包
                        if (resp.length() > 5 && resp.substring(3, 6).contentEquals("A35")) {
                            String[] parts = resp.substring(3, resp.length() - 2).split(FS);
                            if (!parts[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(parts[4]);
                                hasReportedStatus = true;
                                //返回的类型是A35的时候，需要通知上层
                                if (null != this.reportStatusListener) {
                                    reportStatusListener.onReportStatus(reportedStatus);
                                }
                                //返回上报码后继续接收返回的内容
                                nackCount = nackCount - 1;
                                continue;
                            }
                        }

                        if (resp.startsWith("\u0002")) {
                            if (resp.length() > 5) {
                                if (!resp.substring(3, 6).contentEquals("P00")) {
                                    addResponse(resp);
                                }
                            }
                            // 记录通道数据包
                            lastPacket = resp;
                            if (resp.substring(1).startsWith("PJ")) {
                                //PJ结构的数据包
                                resp = resp.substring(1);
                            } else {
                                resp = resp.substring(3); //format:STX + stx + len
                            }
                            if (resp.charAt(resp.length() - 2) == '\u0003') {
                                resp = resp.substring(0, resp.length() - 2); //去掉ETX + lrc
                            }
                        }
                        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                            sendPjAck(resp.substring(11, 14));
                            sb.append(resp.substring(15, resp.length() - 1));
                            if (!isLastCmd) {
                                return 0; //without waiting 'eot'
                            }
                        } else {
                            sb.append(resp);
                            sendAck();
                        }
                    } else {
                        transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_LRC_ERROR;
                        getLog().v(transResult.Msg);
                        connection.reset();
                        String nack = String.valueOf('\u0015');
                        connection.syncWrite(nack, TIMEOUT_WRITE);
                        break; //continue recv data
                    }
                }
            }
        }
        return 0;
    }

    /**
     * send data
     *
     * @param data the command request
     * @return send data success or fail
     * @throws UnsupportedEncodingException
     */
    private int sendData(String data) throws UnsupportedEncodingException {
        int packCount = 0, packDataSize = 3000; //send pack size
        if (data.length() > packDataSize * 2) {
            connection.reset();
            packCount = data.length() / (packDataSize * 2);
            if (data.length() % (packDataSize * 2) != 0) {
                packCount++;
            }
            int i;
            for (i = 0; i < 3; i++) {
                int packBegin = 0;
                for (int index = 0; index < packCount; index++) {
                    String send;
                    if (index == packCount - 1) {
                        send = data.substring(packBegin);
                    } else {
                        send = data.substring(packBegin, packBegin + packDataSize * 2);
                    }
                    if(isTimeout()){
                        //发送的时候就超时了
                        getLog().v(transResult.Msg);
                        return -1;
                    }

                    if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                        int sleep = 0;
                        //portTxPoolCheck:确认是否可发送
                        while (!connection.portTxPoolCheck()) {
                            if (sleep > 1000) {
                                //空闲过长认为连接超时
                                transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_SEND_DATA_ERROR;
                                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                                getLog().v(transResult.Msg);
                                return -2;
                            }
                            try {
                                Thread.sleep(TIMEOUT_PORTTXPOOLCHECK);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            sleep = sleep + 1;
                        }
                    }

                    int ch = connection.syncWrite(send, TIMEOUT_WRITE);
                    if (ch < 0) {   //if send failed
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_SEND_DATA_ERROR;
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        getLog().v(transResult.Msg);
                        return TIMEOUT_ERROR;
                    }
                    packBegin += packDataSize * 2;

                }
                getLog().v(Log.convert2Hex(data, Log.CONVERT_HEX_SEND));
                Integer ack;
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    ack = waitForAck();
                } else {
                    ack = waitForAckWithTimeout(4000);
                }
                if (ack != null) {
                    return ack;
                }
            }
            if (i == 3) {
                transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_SEND_DATA_ERROR;
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                getLog().v(transResult.Msg);
                return -3;
            }
        } else {
            int ret = sendAndWaitAck(data);
            if (ret < 0) {
                getLog().e(transResult.Msg + ret);
                return ret;
            }
        }
        return 0;
    }

    @Override
    protected void addResponse(String arg) {
        super.addResponse(arg);
    }

    void sendAck() {
        connection.reset();
        String ack = String.valueOf('\u0006');
        connection.syncWrite(ack, TIMEOUT_WRITE);
        getLog().v(Log.convert2Hex(ack, Log.CONVERT_HEX_SEND));
    }

    @Override
    public void close() {
        if (null != connection) {
            connection.close();
        }
    }

    /**
     * filter response from pos
     *
     * @param resp The response that received from POS
     * @return true: response is valid / false: response is invalid
     */
    protected boolean filterResponse(String resp, final ResponseCallback callback) {
        if (resp.substring(3, 6).equals("P00") && (proxy != null)) { // if response is P00
            if (resp.startsWith("\u0002")) {
                resp = resp.substring(3); //去掉STX + stx + len
                if (resp.charAt(resp.length() - 2) == '\u0003')
                    resp = resp.substring(0, resp.length() - 2); //去掉ETX + lrc
            }

            String respMsg = proxy.proxyProcess(resp);
            if (respMsg.equals(Proxy.HOST_CONNECT_ERROR) || respMsg.equals(Proxy.POS_CONNECT_ERROR)) {
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                transResult.Msg = ProcessTransResult.PROXY + respMsg;
                return false;
            }

            callback.onSuccess(respMsg);
        }

        callback.onSuccess("");
        return true;
    }

    /**
     * process
     *
     * @return the transaction result
     */
    @Override
    public ProcessTransResult process() throws Exception {
        initTran();

        int ret = connection.open();
        if (isErrorCode(ret)) {

            if (ret == -9) {
                transResult.Msg = ProcessTransResult.LOADED_MULTIPLE_EXTERNAL_UART_JAR;
            } else if (ret == -10) {

                transResult.Msg = ProcessTransResult.MACHINE_NOT_SUPPORT_UART;
            } else {
                transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_CONNECT_ERROR;
            }
            getLog().v("Connect Error");
            transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
            return transResult;
        }
        getLog().v("USB Open success");
        InputStream stream = null;
        try {
            File file = null;
            int fileBeginIndex = 0;
            for (int index = fileBeginIndex; index < requestsList.size(); index++) {
                String cmd = requestsList.get(index);
                String[] split = cmd.split(",");
                //define send file command
                if ("A18".equals(split[0])) {
                    if (split.length < 3) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) {
                        file = new File(split[1]);
                    }
                    if (stream == null) {
                        stream = new FileInputStream(file);
                    }
                    String isLastF;
                    if (index == requestsList.size() - 1) {
                        isLastF = "0";
                    } else {
                        isLastF = "1";
                    }
                    cmd = buildFilePacket(index, split, stream, isLastF);
                    if (cmd == null) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                }
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);//计时器在每次请求的时候置为0
                boolean noWaitResponse = "1".equals(cmd.substring(1, 2));
                if (checkTransTimeout()) {
                    return transResult;
                }
                if (isErrorCode(sendData(cmd))) {
                    getLog().v("Process Trans Send Error");
                    return transResult;
                }

                //get response
                if (!noWaitResponse) {
                    if (checkTransTimeout()) {
                        return transResult;
                    }

                    StringBuilder sb = new StringBuilder("");
                    int len = receiveResponse(sb, index == (requestsList.size() - 1));
                    response = sb.toString();
                    StringBuilder frame = new StringBuilder();
                    frame.append("0");
                    frame.append("\u001c");
                    frame.append(response.toString());
                    frame.append("\u0003");
                    frame.append(POSLinkCommon.lrc(frame.toString()));
                    String resp = "\u0002" + frame.toString();
                    getLog().v(Log.convert2Hex(resp, Log.CONVERT_HEX_RECV));

                    if (len < 0) {
                        if (len == TIMEOUT_ERROR) {
                            transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_RECEIVED_EOT_RATHER_THAN_RESPONSE;
                        } else if (len == -3) {
                            transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        } else if (len == -4) {
                            transResult.Msg = ProcessTransResult.RECV_EOT_ERROR;
                        } else if (len == -1) {
                            transResult.Msg = ProcessTransResult.TIMEOUT_RECV_DATA_TIMEOUT;
                        } else if (len != -5) {
                            transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        }
                        getLog().e(transResult.Msg + len);
                        return transResult;
                    }

                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        }
                        getLog().v(transResult.Msg);
                        return transResult;
                    }

                    if (!HexUtil.isEmpty(lastPacket) && !forwardResponse(lastPacket)) {
                        getLog().e(transResult.Msg + len);
                        return transResult;
                    }

                    if (checkNeedAbort(response)) {
                        break;
                    }
                }
                cancelFlag = 0;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = ProcessTransResult.PACK_ERROR;
            getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = ProcessTransResult.SUCC;
        return transResult;
    }

    /**
     * 设置代理对象
     *
     * @param proxy
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Wait for ACK from the peer
     *
     * @return null if no ACK received, 0 if received ACK, -1 on timeout
     */
    private Integer waitForAck() {
        byte[] recvData = new byte[16];
        int size = 16;
        int total = 0;
        long startTime = System.currentTimeMillis();
        do {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }

            byte[] buffer = new byte[size - total];
            int len = connection.syncRead(buffer, size - total, 1000);
            if (len > 0) {
                System.arraycopy(buffer, 0, recvData, total, len);
                total += len;
            }
            if (total == size) {
                break;
            }

            if (isTimeout(startTime, 4000)) {
                break;
            }

        } while (true);

        getLog().v(Log.convert2Hex(recvData, 0, recvData.length, Log.CONVERT_HEX_RECV));
        if (recvData[15] == 6) {
            return 0;
        } else {
            return null;
        }
    }

    void sendPjAck(String sn) {
        connection.reset();

        String ack = "PJ015000001" + sn + "0\u0006";

        connection.syncWrite(ack, TIMEOUT_WRITE);
        getLog().v(Log.convert2Hex(ack, Log.CONVERT_HEX_SEND));
    }

    /**
     * Check if the whole response is received.
     *
     * @param recvData
     * @return true if the whole response is received
     */
    private boolean isCompleteResponse(List<Byte> recvData) {
        if (recvData.size() == 0) {
            return false;
        }
        //EOT is received
        if (recvData.contains((byte) 4) && recvData.size() == 1) {
            return true;
        }
        List<Byte> response = recvData.subList(0, recvData.size() - 1);
        return response.contains((byte) 0x02)
                && response.lastIndexOf((byte) 0x03) == response.size() - 1;
    }

    /**
     * Wait for ACK from the peer; only an ACK received as the first byte counts.
     *
     * @return null if no ACK received, 0 if received ACK, -1 on timeout
     * @throws UnsupportedEncodingException
     */
    private Integer waitForAckWithTimeout(int timeout) throws UnsupportedEncodingException {
        byte[] buffer = new byte[2];
        byte[] resp = new byte[5 * 1024]; // 5k
        int itr = 0;
        int size = 1;
        boolean first = true;
        boolean isAck = false;
        long startTime = System.currentTimeMillis();

        do {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }
            int len = connection.syncRead(buffer, size, 1000);
            if (len == size) {
                if (first && buffer[0] == 6) {
                    isAck = true;
                    break;
                }
                if (itr >= 5 * 1024) { // resp is full, stop reading
                    itr--;
                    break;
                }
                resp[itr++] = buffer[0];
                first = false;
            }

            if (isTimeout(startTime, timeout)) {
                break;
            }
        } while (true);
        String received = "";
        if (!first) {
            received = new String(resp, 0, itr, "iso-8859-1");
        }

        getLog().v(Log.convert2Hex(isAck ? new String(buffer, 0, 1, "iso-8859-1") : received, Log.CONVERT_HEX_RECV));
        if (isAck) {
            return 0;
        } else {
            return null;
        }
    }

    private int sendAndWaitAck(String data) throws UnsupportedEncodingException {
        for (int i = 0; i < 1; i++) {
            if (isTimeout()) {
                getLog().v(transResult.Msg);
                return -1;
            }

            connection.reset();
            int ch = connection.syncWrite(data, TIMEOUT_WRITE);
            if (ch < 0) {
                transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_SEND_DATA_ERROR_WITHRET + ch;
                getLog().v(transResult.Msg);

                return ch;
            }

            getLog().v(Log.convert2Hex(data, Log.CONVERT_HEX_SEND));
            Integer ack;
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                ack = waitForAck();
            } else {
                ack = waitForAckWithTimeout(8000);
            }
            if (ack != null) {
                return ack;
            }
        }

        transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_SEND_DATA_RECV_ACK_ERROR;
        return -1;
    }

    /**
     * Check if the whole PJ response is received.
     *
     * @param recvData
     * @return true if the whole response is received
     */
    private boolean isCompletePjFrame(List<Byte> recvData) throws UnsupportedEncodingException {
        if (recvData.size() == 0) {
            return false;
        }
        String resp = new String(ArrayUtil.byteListToArray(recvData), "iso-8859-1");
        //EOT is received
        if (recvData.contains((byte) 4) && recvData.size() == 16) {
            return true;
        }
        List<Byte> response = recvData.subList(0, recvData.size() - 1);
        resp = resp.substring(1);
        int start_index = resp.indexOf("PJ");
        if (resp.startsWith("PJ") && resp.length() > 15) {
            String headerLengthStr = resp.substring(start_index + 2, start_index + 2 + 3);
            String bodyLengthStr = resp.substring(start_index + 5, start_index + 5 + 6);
            int headerLength = Integer.parseInt(headerLengthStr);
            int bodyLength = Integer.parseInt(bodyLengthStr);
            if (response.contains((byte) 0x02)
                    && recvData.size() == headerLength + bodyLength + 2) {
                return true;
            }
        }
        return false;
    }

    private boolean isCompleteFrame(List<Byte> recvData) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isCompletePjFrame(recvData);
            } else {
                return isCompleteResponse(recvData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isTimedOut(boolean isLastCmd) {
        if (isLastCmd) {
            return isTimeoutForLastPackage();
        } else {
            return isTimeout();
        }
    }

    private boolean checkTransTimeout() {
        if (isTimeout()) {
            getLog().v("Process Trans time out");
            return true;
        }
        return false;
    }

    private boolean isEotReceived(List<Byte> recvData) {
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && recvData.size() >= 16) {
            return recvData.get(15) == 4;
        }
        return recvData.get(0) == 4;
    }

    private boolean forwardResponse(String resp) {
        return filterResponse(resp, new ResponseCallback() {
            @Override
            public void onSuccess(String value) {
                if (!HexUtil.isEmpty(value)) {
                    addResponse(value);
                }
            }
        });
    }

    private String buildFilePacket(int fileBeginIndex, String[] split,
                                   InputStream stream, String send) throws IOException {

        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String fileStr = ManagePacker.readBase64Chunk(stream, PJ_DATA_SIZE);
            String offset = String.valueOf(PJ_DATA_SIZE * fileBeginIndex);
            String requestData = ManagePacker.buildUploadResourceJson(split[2], offset, send, fileStr, split[3]);
            if (HexUtil.isEmpty(requestData)) {
                return null;
            }

            return ManagePacker.wrapPacket(requestData, fileBeginIndex, send, true);
        } else {
            String fileBase64Data = ManagePacker.readBase64Chunk(stream, 3000);
            return  ManagePacker.buildFileFrame(fileBeginIndex, fileBase64Data, send, split[2], split[3]);
        }
    }

    private static boolean isErrorCode(int code) {
        if (code < 0) {
            return true;
        } else {
            return false;
        }
    }

    private interface ResponseCallback {
        void onSuccess(String value);
    }
}
