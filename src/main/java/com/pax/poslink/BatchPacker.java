package com.pax.poslink;

import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

/**
 * Library internal used only, don't use it
 */
class BatchPacker {
    /**
     * Library internal used only, don't use it
     * @param request request
     * @param reqData request data
     * @return 0 if success, or negative number as error code
     */
    public static int packBatch(BatchRequest request, ArrayList<String> reqData) {
        ArrayList<String> listBatchContent = new ArrayList<String>();
        int iResult = addBatchRecord(listBatchContent, request);

        if (iResult < 0) {
            return iResult;
        }

        for (int i = 0; i < listBatchContent.size(); ++i) {
            String data = listBatchContent.get(i);
            data += "\u0003";
            char LRC = POSLinkCommon.lrc(data);
            String TRef = "\u0002" + data + LRC;
            reqData.add(TRef);
        }
        return 0;
    }

    /**
     * Builds the encoded ext field, only for multiMerchant.
     */
    private static String buildMultiMerchantExt(BatchRequest request) {
        StringBuilder ext = new StringBuilder("");
        ext.append(com.pax.poslink.device.FieldEncoder.packMultiMerchant(request.MultiMerchant));
        String mmID = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!mmID.isEmpty() && !ext.toString().contains("MM_ID=")) {
            ext.append("MM_ID");
            ext.append("=");
            ext.append(mmID);
            ext.append("\u001f");
        }
        String mmName = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmName.isEmpty() && !ext.toString().contains("MM_NAME=")) {
            ext.append("MM_NAME");
            ext.append("=");
            ext.append(mmName);
            ext.append("\u001f");
        }
        if(!"".equals(ext.toString())){
            ext =  new StringBuilder(com.pax.poslink.device.FieldEncoder.encode(ext.toString()));
        }
        return ext.toString();
    }

    /**
     * Library internal used only, don't use it
     */
    private static int addBatchRecord(ArrayList<String> list, BatchRequest request) {
        if (request == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }
        int TransType = request.TransType;
        if (TransType <= 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type not set");
            return -1000;
        }
        String Tran = lookupTransTypeCode(TransType);
        if (Tran.length() == 0) {
            LogStaticWrapper.getLog().e("packBatch,trans type error");
            return -1004;
        }
        String packet = Tran + "\u001c";
        packet += "1.63";
        try {
            KillNullUtil.killNull(request);
        }catch(Exception e){
            e.printStackTrace();
        }
        list.add(packet + buildBatchFields(Tran, request));

        return 0;
    }

    private static String lookupTransTypeCode(int TransType) {
        String code = "";
        String key = "";
        for (int i = 0; i < POSLinkCommon.transTypeCodes.length; ++i) {
            key = Integer.toString(TransType);
            if (key.compareTo(POSLinkCommon.transTypeCodes[i][0]) == 0) {
                code = POSLinkCommon.transTypeCodes[i][1];
                break;
            }
        }
        return code;
    }

    private static String buildBatchFields(String Tran, BatchRequest request) {
        String fields = "";
        if (Tran.compareTo("B00") == 0)
        {
            fields += "\u001c";
            fields += request.Timestamp;
            fields += "\u001c";
            fields += buildMultiMerchantExt(request);
        } else if (Tran.compareTo("B02") == 0)
        {
            fields += "\u001c";
            fields += request.Timestamp;
        } else if (Tran.compareTo("B04") == 0)
        {
            fields += "\u001c";
            fields += lookupEdcTypeName(request);
        } else if (Tran.compareTo("B06") == 0)
        {
            fields += "\u001c";
            fields += request.Timestamp;
        } else if (Tran.compareTo("B08") == 0)
        {
            fields += "\u001c";
            fields += request.SAFIndicator;
        } else if (Tran.compareTo("B10") == 0)
        {
            fields += "\u001c";
            fields += request.SAFIndicator;
        } else if (Tran.equals("B12"))
        {
            fields += "\u001c";
            fields += lookupEdcTypeName(request);
            fields += "\u001c";
            fields += POSLinkCommon.getPayType(request.PaymentType);
            fields += "\u001c";
            fields += POSLinkCommon.getCardType(request.CardType);
            fields += "\u001c";
            fields += request.RecordNum;
            fields += "\u001c";
            fields += request.RefNum;
            fields += "\u001c";
            fields += request.AuthCode;
            fields += "\u001c";
            fields += request.ECRRefNum;
            fields += "\u001c";
            fields += buildMultiMerchantExt(request);
        }
        return fields;
    }

    private static String lookupEdcTypeName(BatchRequest request) {
        return (request.EDCType >= 0 && request.EDCType < POSLinkCommon.edcTypeNames.length)
                ? POSLinkCommon.edcTypeNames[request.EDCType]
                : "";
    }

}
