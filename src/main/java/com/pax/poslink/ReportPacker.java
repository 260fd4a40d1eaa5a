package com.pax.poslink;

import com.pax.poslink.device.FieldEncoder;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class ReportPacker {
    public static int packReport(ReportRequest request, ArrayList<String> arrayList) {
        ArrayList<String> strings = new ArrayList<>();
        int ret = packRequest(strings, request);
        if (ret < 0) {
            return ret;
        }
        for (int i = 0; i < strings.size(); i++) {
            String string = strings.get(i);
            string += "\u0003";
            char lrc = POSLinkCommon.lrc(string);
            string = "\u0002" + string + lrc;
            arrayList.add(string);
        }
        return 0;
    }

    private static String buildExtData(ReportRequest request) {
        StringBuilder extData = new StringBuilder();
        extData.append(FieldEncoder.encodeMultiMerchant(request.MultiMerchant));
        String mmid = POSLinkCommon.readFromExt(request.ExtData, "MM_ID");
        if (!mmid.isEmpty()) {
            extData.append("MM_ID");
            extData.append("=");
            extData.append(mmid);
            extData.append("\u001f");
        }
        String mmname = POSLinkCommon.readFromExt(request.ExtData, "MM_Name");
        if (!mmname.isEmpty()) {
            extData.append("MM_NAME");
            extData.append("=");
            extData.append(mmname);
            extData.append("\u001f");
        }
        String globalUID = POSLinkCommon.readFromExt(request.ExtData, "GlobalUID");
        if (!globalUID.isEmpty()) {
            extData.append("GLOBALUID");
            extData.append("=");
            extData.append(globalUID);
            extData.append("\u001f");
        }
        String hRefNum;
        if (HexUtil.isEmpty(request.HRefNum))
            hRefNum = POSLinkCommon.readFromExt(request.ExtData, "HRefNum");
        else hRefNum = request.HRefNum;
        if (!hRefNum.isEmpty()) {
            extData.append("HREF");
            extData.append("=");
            extData.append(hRefNum);
            extData.append("\u001f");
        }
        String lastTrans = request.LastTransaction;
        if (!lastTrans.isEmpty()) {
            extData.append("LASTTRANSACTION");
            extData.append("=");
            extData.append(lastTrans);
            extData.append("\u001f");
        }
        if (!"".equals(extData.toString())) {
            extData = new StringBuilder(FieldEncoder.encodeExtData(extData.toString()));
        }

        return extData.toString();
    }

    private static int packRequest(ArrayList<String> arrayList, ReportRequest request) {

        if (request == null) {
            LogStaticWrapper.getLog().e("packReport,request is null");
            return -998;
        }
        int transType = request.TransType;
        if (transType <= 0) {
            LogStaticWrapper.getLog().e("packReport,trans type no set");
            return -1000;
        }
        String transCode = findTransCode(transType);
        if (transCode.length() == 0) {
            LogStaticWrapper.getLog().e("packReport,trans type error");
            return -1004;
        }
        String string = transCode + "\u001c";
        string += "1.63";
        try {
            KillNullUtil.killNull(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String body = string + buildBody(transCode, request);
        arrayList.add(body);
        return 0;
    }

    private static String findTransCode(int type) {
        String transType = Integer.toString(type);
        for (int i = 0; i < POSLinkCommon.reportTransTypeCodes.length; ++i) {
            if (transType.compareTo(POSLinkCommon.reportTransTypeCodes[i][0]) == 0) {
                return POSLinkCommon.reportTransTypeCodes[i][1];
            }
        }
        return "";
    }

    private static String buildBody(String transCode, ReportRequest request) {
        String ret = "";
        if ("R00".equals(transCode)) {
            ret += "\u001c";
            ret += getEdcTypeName(request);
            ret += "\u001c";
            ret += POSLinkCommon.getCardType(request.CardType);
        } else if ("R02".equals(transCode)) {
            ret += "\u001c";
            ret += getEdcTypeName(request);
            ret += "\u001c";
            ret += POSLinkCommon.getPayType(request.PaymentType);
            ret += "\u001c";
            ret += POSLinkCommon.getCardType(request.CardType);
            ret += "\u001c";
            ret += request.RecordNum;
            ret += "\u001c";
            ret += request.RefNum;
            ret += "\u001c";
            ret += request.AuthCode;
            ret += "\u001c";
            ret += request.ECRRefNum;
            ret += "\u001c";
            ret += buildExtData(request);
            ret += "\u001c";
            ret += HexUtil.isEmpty(request.TransactionResultType) ? "0" : request.TransactionResultType;

        } else if ("R04".equals(transCode)) {
        } else if ("R06".equals(transCode)) {
        } else if ("R08".equals(transCode)) {
        } else if ("R10".equals(transCode)) {
            ret += "\u001c";
            ret += request.SAFIndicator;
        } else if ("R12".equals(transCode)) {
            ret += "\u001c";
            ret += getEdcTypeName(request);
            ret += "\u001c";
            ret += POSLinkCommon.getPayType(request.PaymentType);
            ret += "\u001c";
            ret += POSLinkCommon.getCardType(request.CardType);
            ret += "\u001c";
            ret += request.AuthCode;
            ret += "\u001c";
            ret += request.ECRTransID;
            ret += "\u001c";
            ret += buildExtData(request);
        }
        return ret;
    }

    private static String getEdcTypeName(ReportRequest request) {
        if (request.EDCType < 0 ||
                request.EDCType >= POSLinkCommon.edcTypeNames.length) {
            return "";
        }
        return POSLinkCommon.edcTypeNames[request.EDCType];
    }
}
