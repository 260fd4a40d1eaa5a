package com.pax.poslink;

import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.network.IConnection;
import com.pax.poslink.network.IOkHttpConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import okhttp3.Response;

class RequestProcess extends ProcessBase {

    private IConnection connection;
    private IOkHttpConnection okHttpConnection;


    public RequestProcess(IConnection connection) {
        this.connection = connection;
    }

    public RequestProcess(IOkHttpConnection connection) {
        this.okHttpConnection = connection;
    }

    private String packRequest(int currentPackageIndex, InputStream inputStream, String[] firstRequest, String packageIndicator) throws IOException {
        String request = null;
        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String offset = String.valueOf(currentPackageIndex * PJ_DATA_SIZE);
            String fileContent = ManagePacker.readBase64Chunk(inputStream, PJ_DATA_SIZE);
            request = ManagePacker.buildUploadResourceJson(firstRequest[2], offset, packageIndicator, fileContent, firstRequest[3]);
        } else {
            request = ManagePacker.buildFileFrame(currentPackageIndex, ManagePacker.readBase64Chunk(inputStream, HexUtil.parseIntSafe(firstRequest[4])), packageIndicator, firstRequest[2], firstRequest[3]);

        }
        return request;
    }

    @Override
    public ProcessTransResult process() throws Exception {
        String buffer = null;
        InputStream inputStream = null;
        File file = null;

        initTran();

        if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            if (okHttpConnection != null) {
                if (okHttpConnection.initClient(timeOut) < 0) {
                    transResult.Msg = "CONNECT ERROR";
                    getLog().e(transResult.Msg);
                    return transResult;
                }
            }
        }
        try {
            for (int i = 0; i < requestsList.size(); i++) {

                hasReportedStatus = false;
                response = "";
                setTimerTick(0);
                buffer = requestsList.get(i);
                String regex = ",";
                String[] firstRequest = buffer.split(regex);
                // for pj multi reqeust
                if ("A18".equals(firstRequest[0])) {
                    if (firstRequest.length < 3) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                    if (file == null) {
                        file = new File(firstRequest[1]);
                    }
                    if (inputStream == null) {
                        inputStream = new FileInputStream(file);
                    }
                    buffer = packRequest(i, inputStream, firstRequest, i == requestsList.size() - 1 ? "0" : "1");
                    if (buffer == null) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        getLog().v(transResult.Msg);
                        return transResult;
                    }
                }

                // for pj reqeust
                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ && okHttpConnection != null) {
                    Response response = null;
                    if (i == requestsList.size() - 1) {
                        response = okHttpConnection.postSync(buffer, lastPackageTimeOut);
                    } else {
                        response = okHttpConnection.postSync(buffer);
                    }

                    if (response == null) {
                        transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        getLog().e(transResult.Msg);
                        return transResult;
                    }
                    if (response.code() != 200) {
                        transResult.Msg = "POSLINK COMMUNICATION ERROR: RECV DATA ERROR:" + response.code();
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    String result = response.body().string();
                    getLog().v(Log.convert2Hex(result, Log.CONVERT_HEX_RECV));
                    this.response = result;
                } else {

                    // Connect to Host
                    int rc = connection.connect();
                    if (rc < 0) {
                        if (rc == -1) {
                            transResult.Msg = "CONNECT ERROR";
                        } else if (rc == -3) {
                            transResult.Msg = ProcessTransResult.COMMSETTING_ERROR_DEST_IP_INVALID;
                        } else {
                            transResult.Msg = "CONNECT ERROR";
                        }
                        getLog().e(transResult.Msg);
                        return transResult;
                    }
                    if (isTimeout()) {
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    // Send Request to Host

                    rc = sendRequest(buffer, timeOut);
                    if (rc < 0) {
                        getLog().e(transResult.Msg + rc);
                        return transResult;
                    }
                    if (isTimeout()) {
                        getLog().e(transResult.Msg);
                        return transResult;
                    }
                    // Receive Response from Host
                    rc = receiveResponse(timeOut, i == requestsList.size() - 1);
                    if (rc < 0) {
                        if (rc == -2) {
                            transResult.Msg = ProcessTransResult.SESSION_END;
                        } else if (rc == -3) {
                            transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        } else if (rc == -4) {
                            transResult.Msg = ProcessTransResult.SOCKET_RECV_EOT_ERROR;
                        } else if (rc == -1) {
                            transResult.Msg = ProcessTransResult.TIMEOUT_RECV_DATA_TIMEOUT;
                        } else {
                            transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        }
                        getLog().e(transResult.Msg + rc);
                        return transResult;
                    }
                    if (response.length() < 15) {
                        if (!"TIME OUT".equals(transResult.Code.toString())) {
                            transResult.Msg = ProcessTransResult.COMMUNICATION_ERROR_RECV_DATA_ERROR;
                        }
                        getLog().e(transResult.Msg);
                        return transResult;
                    }

                    // Close connection
                    connection.close();

                    Thread.sleep(50);
                }
                if (checkNeedAbort(response)) {
                    break;
                }
                cancelFlag = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = ProcessTransResult.PACK_ERROR;
            getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = ProcessTransResult.SUCC;
        return transResult;
    }

    @Override
    public void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    private int sendRequest(String dataToBeSent, int timeOut) throws IOException {

        if (isTimeout()) {
            getLog().e(transResult.Msg);
            return -1;
        }
        connection.send(dataToBeSent);
        return 0;
    }

    private int receiveResponse(int timeOut, boolean checkEOTTimeout) throws IOException {
        byte[] buffer = new byte[1024];
        int totalcount = 1024;
        StringBuilder storage = new StringBuilder();
        // an A35 status report is followed by another response, so receive again a limited number of times
        for (int attempt = 0; attempt < 6; attempt++) {
            getTimerTick();

            // wait until data is available, sending a cancel command if one was requested
            while (!checkTimeout(checkEOTTimeout)) {
                if (checkTimeout(checkEOTTimeout)) {
                    getLog().e(transResult.Msg);
                    return -1;
                }

                if (1 == cancelFlag) {
                    StringBuffer cancelRequest = new StringBuffer();
                    packCancelCommand(cancelRequest);
                    connection.send(cancelRequest.toString());
                    cancelFlag = 2;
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

            try {
                while (true) {
                    if (checkTimeout(checkEOTTimeout)) {
                        throw new SocketTimeoutException();
                    }
                    int count = connection.receive(buffer, 0, totalcount);
                    if (count == -1) {
                        break;
                    }

                    if (count > 0) {
                        storage.append(new String(buffer, 0, count, "iso-8859-1"));
                    }
                    Thread.sleep(40);
                    if (connection.ready()) {
                        continue;
                    }
                    // stop once the received body holds a complete STX...ETX frame
                    if (isPacketComplete(storage)) {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.exceptionLog(e);
            }
            getLog().v(Log.convert2Hex(storage.toString(), Log.CONVERT_HEX_RECV));
            if (!(storage.length() > 0)) {
                transResult.Msg = ProcessTransResult.BAD_REQEUST;
                getLog().e(transResult.Msg);
                return -3;
            }

            int indexpos = storage.indexOf(" ");
            if (!(indexpos > 0)) {
                transResult.Msg = ProcessTransResult.BAD_REQEUST;
                getLog().e(transResult.Msg);
                return -3;
            }
            String httpStatus = storage.substring(indexpos + 1, indexpos + 4);

            if (!httpStatus.equals("200")) {
                transResult.Msg = ProcessTransResult.TRANSACTION_ERROR_EXCEPTIONAL_HTTP_STATUS_CODE;
                getLog().e(transResult.Msg);
                return -3;
            }
            indexpos = storage.lastIndexOf("\r\n\r\n");
            storage = new StringBuilder(storage.substring(indexpos + 4));
            String message = storage.substring(3, storage.length() - 2);

            //for A35
            String[] response = message.split("\u001c");
            if (!"A35".equals(response[0])) {
                this.response = message;
                addResponse(storage.toString());
                return 0;
            }
            this.reportedStatus = Integer.parseInt(response[4]);
            hasReportedStatus = true;
            this.response = "";
            if (this.reportStatusListener != null)
                this.reportStatusListener.onReportStatus(Integer.parseInt(response[4]));
            storage.setLength(0);
        }

        return -3;
    }

    private boolean checkTimeout(boolean checkEOTTimeout) {
        if (checkEOTTimeout) {
            return this.isTimeoutForLastPackage();
        } else {
            return this.isTimeout();
        }
    }

    private static boolean isPacketComplete(StringBuilder message) {
        try {
            int msgIndexBegin = message.indexOf("\r\n\r\n");
            message = new StringBuilder(message.substring(msgIndexBegin));
            message = new StringBuilder(message.substring(0, message.length() - 1));
            return (message.toString().contains("\u0002") &&
                    (message.toString().lastIndexOf("\u0003") == message.toString().length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
            return (false);
        }
    }
}
