package com.pax.poslink.aidl;

import com.google.gson.Gson;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poslink.Log;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessBase;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.device.ProtocolType;
import com.pax.poslink.device.TaskExecutor;
import com.pax.posmodel.internal.model.UpdateResourceJsonEntity;
import com.pax.poslink.internal.util.GsonUtil;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessAIDL extends ProcessBase {

    private volatile boolean running = false;

    private final IAIDLConnection connection;
    public ProcessAIDL(IAIDLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void CancelTrans() {
        if (!running)
            return;

        TaskExecutor.getInstance().execute(new Runnable() {
            public void run() {
            if (((PaxAIDLConnection) ProcessAIDL.this.connection).cancelTrans()) {
                    StringBuffer request = new StringBuffer();
                    packCancelCommand(request);
                    LogStaticWrapper.getLog().v(Log.convert2Hex(request.toString(), Log.CONVERT_HEX_SEND));
                }
            }
        });
    }

    @Override
    public void close() throws IOException {
        running = false;
        connection.disconnect();
    }

    @Override
    public ProcessTransResult process() throws Exception {
        initTran();

        running = true;
        String connRet = connection.connect(15000);

        clearResponses();
        InputStream isrAIDL = null;
        try {
            File fileAIDL = null;
            for (int i = 0; i < requestsList.size(); i++) {
                if (!connRet.equals("SUCC")) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = connRet;

                    return transResult;
                }

                String request = requestsList.get(i);
                String[] subParams = request.split(",");

                if ("A18".equals(subParams[0])) {
                    if (subParams.length < 3) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        LogStaticWrapper.getLog().v(this.transResult.Msg);
                        return transResult;
                    }

                    if (null == fileAIDL) {
                        fileAIDL = new File(subParams[1]);
                    }

                    if (null == isrAIDL) {
                        isrAIDL = new FileInputStream(fileAIDL);
                    }

                    boolean isFinal = (i == requestsList.size() - 1);
                    request = packTransData(i, isrAIDL, subParams, isFinal ? ("" + "0") : ("" + "1"));

                    if (request == null) {
                        transResult.Msg = ProcessTransResult.PACK_ERROR;
                        LogStaticWrapper.getLog().v(this.transResult.Msg);
                        return transResult;
                    }
                }

                LogStaticWrapper.getLog().v(Log.convert2Hex(request, Log.CONVERT_HEX_SEND));

                String postdata = connection.doCommunication(request);
                LogStaticWrapper.getLog().v(Log.convert2Hex(postdata, Log.CONVERT_HEX_RECV));

                if (IAIDLConnection.ERROR_MSGS.contains(postdata)) {
                    transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                    transResult.Msg = postdata;
                    return transResult;
                }

                if (protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
                    response = postdata;
                } else {
                    response = postdata.substring(3, postdata.length() - 1);
                }

                addResponse(postdata);

                if (checkNeedAbort(response)) {
                    break;
                }

                cancelFlag = 0;
            }

        } catch (Exception e) {
            Log.exceptionLog(e);
            transResult.Msg = ProcessTransResult.PACK_ERROR;
            LogStaticWrapper.getLog().v(transResult.Msg);
            return transResult;
        } finally {
            if (isrAIDL != null) {
                try {
                    isrAIDL.close();
                } catch (Exception e) {
                    Log.exceptionLog(e);
                }
            }
        }

        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = ProcessTransResult.SUCC;
        return transResult;
    }

    private String readBase64Chunk(InputStream inputStream, int readLength) throws IOException {
        byte[] dataBuffer = new byte[readLength];
        Arrays.fill(dataBuffer, 0, readLength, (byte) 0x00);
        int valid = inputStream.read(dataBuffer, 0, readLength);
        return BASE64Encoder.encode(dataBuffer, 0, valid);
    }

    private String packTransData(int index, InputStream inputStream, String[] subParams, String lastFlag) throws IOException {
        String result;
        if(protocolType == ProtocolType.PROTOCOL_TYPE_PJ) {
            String offset = String.valueOf(index * PJ_DATA_SIZE);
            String strDataEncoded = readBase64Chunk(inputStream, PJ_DATA_SIZE);
            result = packUpdateResourceJson(subParams[2], offset, lastFlag, strDataEncoded, subParams[3]);
        } else {
            int readLen = HexUtil.parseIntSafe(subParams[4]);
            String strDataEncoded = readBase64Chunk(inputStream, readLen);
            result = packA18Frame(index, strDataEncoded, lastFlag, subParams);
        }
        return result;
    }

    public static String packUpdateResourceJson(String packageType, String offset, String flag, String data,
                                           String iTargetDevice) {
        try {
            Gson gson = GsonUtil.createGson();
            UpdateResourceJsonEntity updateResource = new UpdateResourceJsonEntity();
            updateResource.setVersion("1.63");
            UpdateResourceJsonEntity.Request request = new UpdateResourceJsonEntity.Request();
            request.setCommand("UploadResourceFile");
            UpdateResourceJsonEntity.Properties p = new UpdateResourceJsonEntity.Properties();
            p.setData(data);
            p.setOffset(offset);
            p.setFlag(flag);
            p.setPackageType(packageType);
            if (HexUtil.isEmpty(iTargetDevice)) iTargetDevice = "0";
            p.setTargetDevice(iTargetDevice);

            request.setProperties(p);
            List<UpdateResourceJsonEntity.Request> requestList = new ArrayList<>();
            requestList.add(request);

            updateResource.setRequest(requestList);
            return gson.toJson(updateResource);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
        return "";
    }

    private String packA18Frame(int index, String strDataEncoded, String flag,
                                String[] subParams) {
        int readLen = HexUtil.parseIntSafe(subParams[4]);
        String iTargetDevice = subParams[3];

        String request = "";
        request += "A18";
        request += "\u001c";
        request += "1.63"; //Fix value
        request += "\u001c";
        request += (index * readLen);   //offset
        request += "\u001c";
        request += strDataEncoded; //data
        request += "\u001c";
        request += flag; //flag
        request += "\u001c";
        request += subParams[2]; //packageType
        request += "\u001c";

        if (HexUtil.isEmpty(iTargetDevice)) {
            iTargetDevice = "0";
        }
        request += iTargetDevice;
        // frame as STX + body + ETX + LRC
        request += "\u0003";
        char lrc = POSLinkCommon.lrc(request);
        return "\u0002" + request + lrc;
    }

}
