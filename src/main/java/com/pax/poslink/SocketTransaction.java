package com.pax.poslink;

import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poscomm.utils.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implement ProcessBase to allow POSLink send and receive messages over an IConnection.
 */
class SocketTransaction extends ProcessBase {

    private IConnection connection;

    public SocketTransaction(IConnection connection) {
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        connection.close();
    }

    @Override
    public ProcessTransResult process() throws Exception
    {
        initTran();
        String tmp = requestsList.get(0);
        String headByte = tmp.substring(1, 2);
        String[] tmpStrings = tmp.split(",");
        // head byte 0/1 and not a file (A18) request: plain old protocol request
        boolean isOldFileFirstPackage = ("1".equals(headByte) || "0".equals(headByte))
                && !"A18".equals(tmpStrings[0]);
        // PJ protocol: file request
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            return processPjRequests();
        }
        // Old protocol: plain requests
        if (isOldFileFirstPackage) {
            return processOldRequests();
        } else {
            // file (A18) and other requests, one connection per package
            return processFileRequests();
        }
    }

    private boolean connectDevice() {
        int connectRet = this.connection.connect();
        if (connectRet < 0) {
            if (connectRet == -1) {
                transResult.Msg = "CONNECT ERROR";
            } else if (connectRet == -3) {
                transResult.Msg = ProcessTransResult.COMMSETTING_ERROR_DEST_IP_INVALID;
            } else {
                transResult.Msg = "CONNECT ERROR";
            }
            getLog().e(transResult.Msg);
            return false;
        }
        return true;
    }

    private ProcessTransResult processPjRequests() throws Exception {
        InputStream inputStream = null;
        if (!connectDevice()) return transResult;
        try {
            File file = null;
            String base64Chunk = null;
            int packageIndex = 0;
            while (packageIndex < requestsList.size()) {
                String[] requestArray = requestsList.get(packageIndex).split(",");

                if (requestArray.length < 3) {
                    transResult.Msg = ProcessTransResult.PACK_ERROR;
                    getLog().v(transResult.Msg);
                    return transResult;
                }

                // read package data and transaction code
                if (file == null) {
                    file = new File(requestArray[1]);
                }
                if (inputStream == null) {
                    inputStream = new FileInputStream(file);
                }
                base64Chunk = ManagePacker.readBase64Chunk(inputStream, PJ_DATA_SIZE);

                // builds a json file package
                String endFlag = "";
                if (packageIndex == requestsList.size() - 1) {
                    endFlag = endFlag + "0";    //the last package
                } else {
                    endFlag = endFlag + "1";    //not the last package
                }

                String offset = String.valueOf(packageIndex * PJ_DATA_SIZE);
                String jasonBodyStr=ManagePacker.buildUploadResourceJson(
                        requestArray[2],
                        offset,
                        endFlag,
                        base64Chunk,
                        requestArray[3]);

                if (HexUtil.isEmpty(jasonBodyStr)) {
                    transResult.Msg = ProcessTransResult.PACK_ERROR;
                    getLog().e(transResult.Msg);
                    return transResult;
                }
                // builds a PJ package
                String pack = ManagePacker.wrapPacket(jasonBodyStr, packageIndex,endFlag, false);

                // initialize variables and timers
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                // send package
                int nSendRet = sendRequest(pack);
                if (nSendRet < 0) {
                    getLog().e(transResult.Msg + nSendRet);
                    return transResult;
                }

                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                // receive package
                int timeout = this.timeOut;
                boolean isLastPackage = (packageIndex == requestsList.size() - 1);
                int nRecvRet = receiveResponse(timeout, isLastPackage);
                if (nRecvRet < 0) {
                    if (nRecvRet == -2) {
                        transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_RECEIVED_EOT_RATHER_THAN_RESPONSE;
                    } else if (nRecvRet == -3) {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                    } else if (nRecvRet == -4) {
                        transResult.Msg = ProcessTransResult.SOCKET_RECV_EOT_ERROR;
                    } else if (nRecvRet == -1) {
                        transResult.Msg = ProcessTransResult.TIMEOUT_RECV_DATA_TIMEOUT;
                    } else {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                    }
                    getLog().e(transResult.Msg + nRecvRet);
                    return transResult;
                } else if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                    }
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                packageIndex++;
                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = ProcessTransResult.READ_ERROR;
            getLog().e(transResult.Msg);
            return transResult;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        try {
            Thread.sleep(50);
            connection.close();
        } catch (IOException e) {
            getLog().debugExceptionPrint(e);
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = ProcessTransResult.SUCC;
        return transResult;
    }

    private ProcessTransResult processOldRequests() throws Exception {
        boolean needResponse;
        if (!connectDevice()) return transResult;
        for (int i = 0; i < requestsList.size(); i++) {
            // initialize variables and timers
            hasReportedStatus = false;
            response = "";
            setTimerTick(0);
            String str = requestsList.get(i);
            needResponse = "0".equals(str.substring(1, 2));

            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return transResult;
            }

             // send package
            int nSendRet = sendRequest(requestsList.get(i));
            if (nSendRet < 0) {
                getLog().e(transResult.Msg + nSendRet);
                return transResult;
            }

            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return transResult;
            }

            // no response expected for this package, go on with the next one
            if (!needResponse) {
                cancelFlag = 0;
                continue;
            }
             // receive package
            int timeout = this.timeOut;
            boolean isLastPackage = (i == requestsList.size() - 1);
            int nRecvRet = receiveResponse(timeout, isLastPackage);
            if (nRecvRet < 0) {
                if (nRecvRet == -2) {
                    transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_RECEIVED_EOT_RATHER_THAN_RESPONSE;
                } else if (nRecvRet == -3) {
                    transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                } else if (nRecvRet == -4) {
                    transResult.Msg = ProcessTransResult.SOCKET_RECV_EOT_ERROR;
                } else if (nRecvRet == -1) {
                    transResult.Msg = ProcessTransResult.TIMEOUT_RECV_DATA_TIMEOUT;
                } else {
                    transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                }
                getLog().e(transResult.Msg + nRecvRet);
                return transResult;
            } else if (response.length() < 15) {
                if (!"TIME OUT".equals(transResult.Code.toString())) {
                    transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                }
                getLog().e(transResult.Msg);
                return transResult;
            }

            // check if need next package
            if (checkNeedAbort(response)) {
                break;
            }
            cancelFlag = 0;
        }

        try {
            Thread.sleep(50);
            connection.close();
        } catch (IOException e) {
            getLog().debugExceptionPrint(e);
        }
        transResult.Msg = ProcessTransResult.SUCC;
        return transResult;
    }

    private ProcessTransResult processFileRequests() throws Exception
    {
        InputStream inputStream = null;
         try {
            File file = null;
            int packageIndex = 0;
            while (packageIndex < requestsList.size()) {
                String pack = requestsList.get(packageIndex);
                String[] requestArray = pack.split(",");
                boolean isFilePackage = "A18".equals(requestArray[0]);

                // if file package
                if (isFilePackage) {
                    if (requestArray.length < 4) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        getLog().v(transResult.Msg);
                        return transResult;
                    }

                    // Gets file data
                    if (file == null) {
                        file = new File(requestArray[1]);
                    }
                    if (inputStream == null) {
                        inputStream = new FileInputStream(file);
                    }
                    int fileLength = HexUtil.parseIntSafe(requestArray[4]);
                     String fileBase64 = ManagePacker.readBase64Chunk(inputStream, fileLength);

                    // Build file package
                    boolean isLastPackage = (packageIndex == requestsList.size() - 1);
                    String endFlag = isLastPackage ? ("" + "0") : ("" + "1");
                    pack = ManagePacker.buildFileFrame(packageIndex,fileBase64,endFlag,requestArray[2],requestArray[3]);
                }

                // initialize variables and timers
                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                if (!connectDevice()) return transResult;
                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                // send package
                int nSendRet = sendRequest(pack);
                if (nSendRet < 0) {
                    getLog().e(transResult.Msg + nSendRet);
                    return transResult;
                }

                if (isTimeout()) {
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                // receive package
                int timeout = this.timeOut;
                boolean isLastPackage = (packageIndex == requestsList.size() - 1);
                int nRecvRet = receiveResponse(timeout, isLastPackage);
                if (nRecvRet < 0) {
                    if (nRecvRet == -2) {
                        transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_RECEIVED_EOT_RATHER_THAN_RESPONSE;
                    } else if (nRecvRet == -3) {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                    } else if (nRecvRet == -4) {
                        transResult.Msg = ProcessTransResult.SOCKET_RECV_EOT_ERROR;
                    } else if (nRecvRet == -1) {
                        transResult.Msg = ProcessTransResult.TIMEOUT_RECV_DATA_TIMEOUT;
                    } else {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                    }
                    getLog().e(transResult.Msg + nRecvRet);
                    return transResult;
                } else if (response.length() < 15) {
                    if (!"TIME OUT".equals(transResult.Code.toString())) {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                    }
                    getLog().e(transResult.Msg);
                    return transResult;
                }

                try {
                    Thread.sleep(50);
                    connection.close();
                } catch (IOException e) {
                    getLog().debugExceptionPrint(e);
                }

                // check if need next package
                if (checkNeedAbort(response)) {
                    break;
                }
                cancelFlag = 0;
                packageIndex++;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = ProcessTransResult.PACK_ERROR;
            getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                }catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = ProcessTransResult.SUCC;
        return transResult;
     }

    private Integer receivePjAck() throws UnsupportedEncodingException {
        byte[] byteAckEot = new byte[16];
        int countingTick = getTimerTick();
        int countingTime = 90;
        while (getTimerTick() - countingTick < countingTime) {
            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return -1;
            }
            // Receive Ack Flag
            if (connection.ready()) {
                connection.receive(byteAckEot, 0, 16);
                break;
            }
        }

        // the ACK flag is the last byte of the 16 byte PJ answer
        if (byteAckEot[15] == 6) {
            return 0;
        }
        return null;
    }

    private Integer receiveOldAck() throws UnsupportedEncodingException {
        byte[] byteAckEot = new byte[2];
        byteAckEot[0] = 0;
        boolean hasReceivedAck = false;
        int countingTick = getTimerTick();
        while (getTimerTick() - countingTick < 90) {
            if (isTimeout()) {
                getLog().e(transResult.Msg);
                return -1;
            }
            // Receive Ack Flag
            if (connection.ready()) {
                connection.receive(byteAckEot, 0, 1);
                hasReceivedAck = true;
                break;
            }
        }

        String str = hasReceivedAck ? new String(byteAckEot, 0, 1, "iso-8859-1") : "";
        getLog().v(Log.convert2Hex(str, Log.CONVERT_HEX_RECV));
        if (byteAckEot[0] == 6) {
            return 0;
        }
        return null;
    }

     private int sendRequest(String pack) throws IOException {
        Integer type;
        if (isTimeout()) {
            getLog().e(transResult.Msg);
            return -1;
        }

        connection.send(pack);
         if (this.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
             type = receivePjAck();
         } else {
             type = receiveOldAck();
         }

        if (type != null) {
            return type;
        } else {
            transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_SEND_DATA_RECV_ACK_ERROR;
        }
        return -1;
    }

    private boolean isPjResponseComplete(List<Byte> tmpData) {
        try {
            if (tmpData.size() == 0) {
                return false;
            }
            String dataStr = new String(ArrayUtil.byteListToArray(tmpData), "iso-8859-1");
            if (tmpData.contains((byte)4) && tmpData.size() == 16) {
                return true;
            }
            int startIndex = dataStr.indexOf("PJ");
            if (dataStr.startsWith("PJ") && dataStr.length() > 15) {
                // "PJ", 3 digit header length, 6 digit body length
                int headerLengthIndex = startIndex + "PJ".length();
                int bodyLengthIndex = headerLengthIndex + "015".length();
                String headerLengthStr = dataStr.substring(headerLengthIndex, startIndex + headerLengthIndex + 3);
                String bodyLengthStr = dataStr.substring(bodyLengthIndex, bodyLengthIndex + 6);
                int packageLength = Integer.parseInt(headerLengthStr);
                packageLength += Integer.parseInt(bodyLengthStr);
                if (tmpData.size() == packageLength) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private int receiveResponse(int timeout, boolean isLastPackage) throws IOException {
         List<Byte> totalData;
        String FS = "" + (char) 28;
        boolean sendAck = false;

        for (int reTryTimes = 0; reTryTimes < 6; reTryTimes++) {
            // Wait data coming
            while (!checkTimeout(isLastPackage)) {
                if (checkTimeout(isLastPackage)) {
                    if (sendAck) {
                        return 0;
                    }
                    getLog().e(transResult.Msg);
                    return -1;
                }

                if (1 == cancelFlag) {
                    StringBuffer canceBuf=new StringBuffer();
                    packCancelCommand(canceBuf);
                    connection.send(canceBuf.toString());
                    cancelFlag = 2;  // only send cancel command once!
                }

                 try {
                    if (connection.ready()) {
                        break;
                    }
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }

            // give up on the sixth round
            if (reTryTimes == 5) {
                getLog().e("TIME OUT");
                return -1;
            }

            StringBuilder tmpResponse = new StringBuilder();
            while (true) {
                if (!checkTimeout(isLastPackage)) {
                    // Receive
                    totalData = new ArrayList<Byte>(4096);
                    receiveData(totalData, isLastPackage);

                    if (totalData.size() == 0) { // receive nothing of data, sendNAK for retry
                        connection.reset();
                        connection.send(String.valueOf('\u0015'));
                        response = "";
                        return -3;
                    } else if (isEot(totalData)) {  //EOT
                        getLog().v(Log.convert2Hex(ArrayUtil.byteListToArray(totalData), 0, totalData.size(), Log.CONVERT_HEX_RECV));
                        if (sendAck) {
                            return 0;
                        }
                        return -2;
                    } else {
                         if (ArrayUtil.countOccurrences(totalData.subList(0, totalData.size() - 1).toArray(new Byte[totalData.size() - 1]), (byte)0x02) >= 2) {
                            totalData = totalData.subList(0, totalData.lastIndexOf((byte)0x02));
                        }
                        String tmp = new String(ArrayUtil.byteListToArray(totalData), "iso-8859-1");
                        getLog().v(Log.convert2Hex(tmp, Log.CONVERT_HEX_RECV));
                        if (POSLinkCommon.checkLrc(totalData) || protocolType != ProtocolType.PROTOCOL_TYPE_OLD) {
                            // if status that need ui response
                            if ((tmp.length() > 5) && (tmp.substring(3, 6).contentEquals("A35"))) {
                                String[] tmpBuff = tmp.substring(3, tmp.length() - 2).split(FS);
                                if (!tmpBuff[4].isEmpty()) {
                                    int currentStatus = Integer.parseInt(tmpBuff[4]);
                                    reportedStatus = currentStatus;
                                    hasReportedStatus = true;

                                    if (reportStatusListener != null) {
                                        reportStatusListener.onReportStatus(currentStatus);
                                    }
                                    reTryTimes = reTryTimes-1;
                                    sendAck = false;
                                    break;
                                }
                            }

                            String headByte = tmp.substring(1, 2);
                            addResponse(tmp);

                            String str = tmp;
                            // strip framing before collecting the data
                            if (tmp.startsWith("\u0002")) {
                                // remove STX, headByte
                                str = tmp.substring(3);
                                // remove ETX and LRC
                                if ((str.charAt(str.length() - 2) == '\u0003')) {
                                    str = str.substring(0, str.length() - 2);
                                }
                                tmpResponse.append(str);
                            } else {
                                tmpResponse.append(tmp);
                            }

                            if (this.protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                                String retStr = "PJ" + "015" + "000" + "001" + str.substring(11, 14) + "0" + '\u0006';
                                sendSilently(retStr);
                                str = str.substring(15);
                                response = response + str;
                                return 0;
                            }

                            // head byte other than 0: more packages follow, ACK and keep receiving
                            if (!"0".equals(headByte)) {
                                sendAck = true;
                                connection.send(String.valueOf('\u0006'));
                                continue;
                            } else {
                                sendSilently(String.valueOf('\u0006'));
                                sendAck = true;
                            }
                        } else {
                            connection.reset();
                            connection.send(String.valueOf('\u0015'));
                            transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_LRC_ERROR;
                            getLog().e("ProcessTransResult Msg: " + transResult.Msg);
                            getLog().e("check lrc error,socket send NAK");
                            break;
                        }
                    }
                }

                // check if data is complete
                String sTemp = tmpResponse.toString();
                if (sTemp.startsWith("\u0002")) {
                    sTemp = sTemp.substring(3);
                    response = sTemp;
                    if ((sTemp.charAt(sTemp.length() - 2) == '\u0003')) {
                        response = response.substring(0, response.length() - 2);
                        //send ACK NOTICE RECV SUCC
                        sendSilently(String.valueOf('\u0006'));
                        return 0;
                    }
                    break;
                } else {
                    if (!sTemp.isEmpty() && sTemp.charAt(sTemp.length() - 2) == '\u0003') {
                        response = response + sTemp.substring(0, sTemp.length() - 2);
                        //send ACK NOTICE RECV SUCC
                        sendSilently(String.valueOf('\u0006'));
                        getLog().v(Log.convert2Hex(String.valueOf('\u0006'), Log.CONVERT_HEX_SEND));
                        return 0;
                    }
                    response = response + sTemp;
                    return 0;
                }
            }
        }
        response = "";
        return -3;
    }

    private boolean isEot(List<Byte> dataList) {
        if (this.protocolType == ProtocolType.PROTOCOL_TYPE_PJ && dataList.size() >= 16) {
            return (dataList.get(15) == 4);
        }
        return (dataList.get(0) == 4);
    }

    private void sendSilently(String str) {
        try {
            connection.send(str);
        } catch (Exception e) {
        }
    }

    private boolean checkTimeout(boolean isLastPackage) {
        boolean timeout;
        if (isLastPackage) {
            timeout = isTimeoutForLastPackage();
        } else {
            timeout = isTimeout();
        }
        return timeout;
    }

    private void receiveData(List<Byte> totalData, boolean isLastPackage) {
        byte[] buff = new byte[4096];
        int recvLength = 0;
        try {
            while (true) {
                if (checkTimeout(isLastPackage)) {
                    throw new SocketTimeoutException();
                }

                recvLength = connection.receive(buff, 0, buff.length);
                if (recvLength > 0) {
                    ArrayUtil.addByteArray(totalData, buff, 0, recvLength);
                }
                Thread.sleep(20);

                if (!connection.ready() && isResponseComplete(totalData)) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

     private boolean isResponseComplete(List<Byte> tmpData) {
        try {
            if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                return isPjResponseComplete(tmpData);
            }
            return isOldResponseComplete(tmpData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isOldResponseComplete(List<Byte> tmpData) {
        try {
            if (tmpData.contains((byte) 4) && tmpData.size() == 1) {
                return true;
            }
            List<Byte> lastEtxStr = tmpData.subList(0, tmpData.size() - 1);
            if (lastEtxStr.contains((byte) 2) && lastEtxStr.lastIndexOf((byte) 3) == lastEtxStr.size() - 1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
