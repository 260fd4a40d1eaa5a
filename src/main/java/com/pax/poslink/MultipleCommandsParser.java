/*
 * Turns the fields of a multiple-commands reply into a list of typed responses, one per inner
 * message, in the same order as the requests that were sent. Each field from index 4 is
 * Base64-decoded, joined with any continuation fields and split on 0x1C. The first letter of its
 * command field then selects the parser for that type. requestIndex ties each inner message back
 * to request.requests, so request values such as signature path, tender type or EDC type can be
 * passed to the parser.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MultipleCommandsParser {



    /**
     * Returns 0, or -1 when a command field's two-digit code is not numeric. response.responses is
     * assigned before parsing, so on -1 it holds the responses parsed so far. fields[2] and
     * fields[3] are the overall result code and text.
     */
    public int parseMultipleResponses(String[] fields, MultipleCommandsResponse response, final MultipleCommandsRequest request, String version, LogStaticWrapper.ILog log) {
        int msgSeq = 1;
        int count = 0;
        int requestIndex = 0;

        ArrayList<BaseResponse> mulResp = new ArrayList<>();
        response.responses = mulResp;
        response.ResultCode = fields[2];
        response.ResultTxt = fields[3];
        for (int i = 4; i < fields.length; i++) {
            String encodeMsg = fields[i];

            String decodeStr = Base64.decodeToString(encodeMsg, 0);
            String[] subfields;
            // When the decoded text contains ETX, everything from the last ETX onward is cut
            // before splitting, so ETX and anything after it stay out of the subfields.
            if(decodeStr.contains("\03")) {
                subfields = decodeStr.substring(0,decodeStr.lastIndexOf(0x03)).split("\u001C");
            } else{
                subfields = decodeStr.split("\u001C");
            }
            String continuationFlag = subfields[0];
            // a leading "1" marks a message continued in the next field
            while (continuationFlag.equals("1")) {
                encodeMsg = fields[++i];
                String nextDecodeStr = Base64.decodeToString(encodeMsg, 0);

                if(nextDecodeStr.contains("\03")) {
                    subfields = nextDecodeStr.substring(0,nextDecodeStr.lastIndexOf(0x03)).split("\u001C");
                } else{
                    subfields = nextDecodeStr.split("\u001C");
                }

                continuationFlag = subfields[0];
                // Merges the two parts: the accumulated text up to its last ETX, then the next
                // part from its first separator, which drops that part's own flag. The merged text
                // is re-split so that subfields[1] still comes from the first part.
                decodeStr = decodeStr.substring(0, decodeStr.lastIndexOf(0x03));
                decodeStr += nextDecodeStr.substring(nextDecodeStr.indexOf(0x1C));

                if(decodeStr.contains("\03")) {
                    subfields = decodeStr.substring(0,decodeStr.lastIndexOf(0x03)).split("\u001C");
                } else{
                    subfields = decodeStr.split("\u001C");
                }

            }
            log.v(String.format("Receive Message After Decode(%s) =", msgSeq) + LogUtil.receiveMsgFilter(Log.convert2Hex(decodeStr)));
            msgSeq++;

            String field1 = subfields[1];
            // For a command field such as "B01", the letter "B" picks the parser, and "01" parses
            // to count 1, which is passed on as the command code.
            String rspCode = field1.substring(1, 3);
            String transType = field1.substring(0, 1);
            try {
                count = Integer.parseInt(rspCode);
            } catch (NumberFormatException err) {
                err.printStackTrace();
                return -1;
            }

            // pureFields is subfields without the flag, so its index 0 is the command field.
            // toArray with a one-slot array still returns every element.
            List<String> arrList = new ArrayList<String>(Arrays.asList(subfields));
            arrList.remove(0);
            String[] pureFields = arrList.toArray(new String[1]);

            BaseResponse resp = null;
            switch (transType) {
                case "A": //manage
                    ManageResponseParser manageUnpacker = new ManageResponseParser();
                    ManageResponse manageResponse = new ManageResponse();
                    String signFilePath="";
                    // Only a ManageRequest at the same position supplies a signature save path;
                    // otherwise an empty path is passed.
                    if(request.requests.get(requestIndex) instanceof ManageRequest)
                       signFilePath=((ManageRequest) request.requests.get(requestIndex)).SigSavePath;

                    int ret = manageUnpacker.parseManageResponse(count, pureFields, manageResponse,version,
                            signFilePath);
                    if (ret < 0) {
                        log.e("unpack ManageResponse Error =" + ret);
                        // A failed parse adds null rather than skipping, so list positions stay
                        // matched to the requests.
                        resp = null;
                    } else {
                        resp = manageResponse;
                    }
                    mulResp.add(resp);
                    break;
                case "B": //batch
                    BatchResponseParser batchUnpacker = new BatchResponseParser();
                    BatchResponse batchResponse = new BatchResponse();
                    int ret1 = batchUnpacker.parseBatchResponse(count, pureFields, batchResponse);
                    if (ret1 < 0) {
                        log.e("unpack BatchResponse Error =" + ret1);
                        resp = null;
                    } else {
                        resp = batchResponse;
                    }
                    mulResp.add(resp);
                    break;
                case "T": //payment
                    PaymentResponseParser paymentUnpacker = new PaymentResponseParser();
                    PaymentResponse paymentResponse = new PaymentResponse();
                    int ret2 = paymentUnpacker.parsePaymentResponse(count, pureFields, paymentResponse,
                            ((PaymentRequest) request.requests.get(requestIndex)).TenderType);
                    if (ret2 < 0) {
                        log.e("unpack PaymentResponse Error =" + ret2);
                        resp = null;
                    } else {
                        resp = paymentResponse;
                    }
                    mulResp.add(resp);
                    break;
                case "R": //Report
                    ReportUnpacker reportUnpacker = new ReportUnpacker();
                    ReportResponse reportResponse = new ReportResponse();
                    int ret3 = reportUnpacker.parseReportResponse(count, pureFields, reportResponse,
                            ((ReportRequest) request.requests.get(requestIndex)).EDCType);
                    if (ret3 < 0) {
                        log.e("unpack ReportResponse Error =" + ret3);
                        resp = null;
                    } else {
                        resp = reportResponse;
                    }
                    mulResp.add(resp);
                    break;
                case "D": //Custom form
                    CustomFormResponseParser cusFormUnpacker = new CustomFormResponseParser();
                    CustomFormResponse cusFormResponse = new CustomFormResponse();
                    int ret4 = cusFormUnpacker.parseCustomFormResponse(field1, pureFields, cusFormResponse);
                    if (ret4 < 0) {
                        log.e("unpack PaymentResponse Error =" + ret4);
                        resp = null;
                    } else {
                        resp = cusFormResponse;
                    }
                    mulResp.add(resp);
                    break;
                case "X": //payload
                    PayloadResponseParser payloadUnpacker = new PayloadResponseParser();
                    PayloadResponse payloadResponse = new PayloadResponse();
                    int ret5 = payloadUnpacker.parsePayloadResponse(count, pureFields, payloadResponse);
                    if (ret5 < 0) {
                        log.e("unpack PayloadResponse Error =" + ret5);
                        resp = null;
                    } else {
                        resp = payloadResponse;
                    }
                    mulResp.add(resp);
                    break;
                // An unknown letter adds nothing to the list, but requestIndex still advances
                // below.
                default:
                    log.e("Not support response: " + transType);
                    break;
            }
            // Advances once per merged inner message, not per raw field, since continuation fields
            // were consumed above.
            requestIndex++;
        }
        return 0;
    }
}
