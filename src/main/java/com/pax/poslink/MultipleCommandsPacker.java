/*
 * Packs a MultipleCommandsRequest into transport packets. Each contained request is first run
 * through its own pack method, then handed to the matching per-type packer. Each resulting frame
 * is stripped of its last character and Base64-encoded, and the encoded strings are grouped into
 * chunked M00 frames. buildFrames picks the chunk limit from the current communication type and
 * stores it in the static maxChunkSize, which splitByLength then reads, so the limit must be set
 * before the split. Every finished frame is wrapped as STX, body, ETX and an LRC and appended to
 * the caller's packet list.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.log.LogUtil;
import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

class MultipleCommandsPacker {
    /**
     * Shared static chunk limit in characters. Every buildFrames call rewrites it before
     * splitByLength reads it, so the initial value here is only a starting value.
     */
    private static int maxChunkSize = 3000;

    /**
     * Returns 0 with packets appended, or the negative code from buildFrames. A per-type packer
     * failure is only logged, and whatever frames it produced are still encoded and sent. A
     * request whose pack call yields null, or whose type is not one of those below, contributes
     * nothing.
     */
    public static int packMultipleCommands(MultipleCommandsRequest request, ArrayList<String> packets, LogStaticWrapper.ILog log) {
        List<BaseRequest> arrRequests = request.requests;
        ArrayList<String> encodeMsgs = new ArrayList<>();
        ArrayList<String> clearEncodeMsgs = new ArrayList<>();
        for (BaseRequest baseRequest : arrRequests) {
            // Reflective call to the request's own pack method; the class of the returned object
            // decides which branch runs.
            BaseRequest packedRequest = invokePack(baseRequest);
            if (packedRequest instanceof PaymentRequest) {
                PaymentRequest payment = (PaymentRequest) packedRequest;

                ArrayList<String> arrList = new ArrayList<>();
                int ret = PaymentPacker.packPayment(payment, arrList);
                if (ret < 0) {
                    log.e("Pack paymentrequest error =" + ret);
                }
                for (String strItem : arrList) {
                    // Drops each frame's final character. PayloadRequestPacker output, for one,
                    // ends with an LRC, so this leaves STX, body and ETX for encoding. The
                    // unencoded copy is kept only for logging.
                    strItem = strItem.substring(0, strItem.length() - 1);
                    clearEncodeMsgs.add(strItem);
                    String encodedStr = Base64.encodeToString(strItem.getBytes(), 2);
                    encodeMsgs.add(encodedStr);
                }
            } else if (packedRequest instanceof ManageRequest) {
                ManageRequest manage = (ManageRequest) packedRequest;
                // resource update commands are skipped
                if(POSLinkCommon.isUpdateResourceCmd(manage.TransType)) continue;
                ArrayList<String> arrList = new ArrayList<>();
                int ret = ManagePacker.packFrames(manage, arrList);
                if (ret < 0) {
                    log.e("Pack ManageRequest error =" + ret);
                }
                for (String strItem : arrList) {
                    strItem = strItem.substring(0, strItem.length() - 1);
                    clearEncodeMsgs.add(strItem);
                    String encodedStr = Base64.encodeToString(strItem.getBytes(), 2);
                    encodeMsgs.add(encodedStr);
                }

            } else if (packedRequest instanceof BatchRequest) {
                BatchRequest batchRequest = (BatchRequest) packedRequest;
                ArrayList<String> arrList = new ArrayList<>();
                int ret = BatchPacker.packBatch(batchRequest, arrList);
                if (ret < 0) {
                    log.e("Pack BatchRequest error =" + ret);
                }
                for (String strItem : arrList) {
                    strItem = strItem.substring(0, strItem.length() - 1);
                    clearEncodeMsgs.add(strItem);
                    String encodedStr = Base64.encodeToString(strItem.getBytes(), 2);
                    encodeMsgs.add(encodedStr);
                }
            } else if (packedRequest instanceof ReportRequest) {
                ReportRequest reportRequest = (ReportRequest) packedRequest;
                ArrayList<String> arrList = new ArrayList<>();
                int ret = ReportPacker.packReport(reportRequest, arrList);
                if (ret < 0) {
                    log.e("Pack ReportRequest error =" + ret);
                }
                for (String strItem : arrList) {
                    strItem = strItem.substring(0, strItem.length() - 1);
                    clearEncodeMsgs.add(strItem);
                    String encodedStr = Base64.encodeToString(strItem.getBytes(), 2);
                    encodeMsgs.add(encodedStr);
                }
            } else if (packedRequest instanceof CustomFormRequest) {
                CustomFormRequest customFormRequest = (CustomFormRequest) packedRequest;
                ArrayList<String> arrList = new ArrayList<>();
                int ret = CustomFormPacker.packCustomForm(customFormRequest, arrList);
                if (ret < 0) {
                    log.e("Pack CustomFormRequest error =" + ret);
                }
                for (String strItem : arrList) {
                    strItem = strItem.substring(0, strItem.length() - 1);
                    clearEncodeMsgs.add(strItem);
                    String encodedStr = Base64.encodeToString(strItem.getBytes(), 2);
                    encodeMsgs.add(encodedStr);
                }
            } else if (packedRequest instanceof PayloadRequest) {
                PayloadRequest payloadRequest = (PayloadRequest) packedRequest;
                ArrayList<String> arrList = new ArrayList<>();
                int ret = PayloadRequestPacker.packPayload(payloadRequest, arrList);
                if (ret < 0) {
                    log.e("Pack PayloadRequest error =" + ret);
                }
                for (String strItem : arrList) {
                    strItem = strItem.substring(0, strItem.length() - 1);
                    clearEncodeMsgs.add(strItem);
                    String encodedStr = Base64.encodeToString(strItem.getBytes(), 2);
                    encodeMsgs.add(encodedStr);
                }
            }
        }

        ArrayList<String> arrFrames = new ArrayList<>();

        // Logs each inner message in hex through the send filter, numbered from 1, before framing.
        if (!clearEncodeMsgs.isEmpty()) {
            for (int k = 0; k < clearEncodeMsgs.size(); k++) {
                String msgItem = clearEncodeMsgs.get(k);
                log.v(new StringBuffer()
                        .append(String.format("Decoded message (%s) =", (k + 1)))
                        .append(LogUtil.sendMsgFilter(Log.convert2Hex(msgItem))).toString());

            }
        }

        // arrFrames receives M00 frame bodies without STX, ETX or LRC; the loop below adds those.
        int ret = buildFrames(arrFrames, request, encodeMsgs, log);
        if (ret < 0) return ret;
        for (int i = 0; i < arrFrames.size(); i++) {
            String frame = arrFrames.get(i);
            frame += POSLinkCommon.ETX;
            // The LRC covers body plus ETX and is computed before STX is prepended, so STX is not
            // part of it.
            char lrc = POSLinkCommon.lrc(frame);
            String enc = new StringBuilder()
                    .append(POSLinkCommon.STX).append(frame).append(lrc).toString();
            packets.add(enc);
        }
        return 0;
    }

    /**
     * Returns 0, -998 for a null request, or -996 when the split yields no chunks. A single chunk
     * becomes one frame flagged "0". With several chunks, every frame is flagged "1" except the
     * last, which is flagged "0", and only the first frame carries the M00 header and version.
     */
    private static int buildFrames(ArrayList<String> msgs, MultipleCommandsRequest request,
                                   ArrayList<String> encodeMsgs, LogStaticWrapper.ILog log) {
        final String version = "1.63";
        String field = "";
        ArrayList<String> arrFields = new ArrayList<>();
        // the maximum field length depends on the communication type

        if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.HTTP) == 0) {
            maxChunkSize = 1000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.BT) == 0) {
            maxChunkSize = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.SSL) == 0) {
            maxChunkSize = 3000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.HTTPS) == 0) {
            maxChunkSize = 2000;
        } else if (AbstractPosLink.getCurrentCom().compareTo(CommSetting.TCP) == 0) {
            maxChunkSize = 3000;
        } else {
            maxChunkSize = 3000;
        }

        if (request == null) {
            log.e("packManage,request is null");
            return -998;
        }
        // Header is "M" + "00" + FS + "1.63". The chunk appended after it starts with its own FS,
        // unless it continues a split message.
        field = new StringBuilder().append("M").append("00").append(POSLinkCommon.FS).toString();
        field += version;


        arrFields = splitByLength(encodeMsgs);
        if (arrFields.size() == 0) {
            log.e("read Data error");
            return -996;
        }
        if (arrFields.size() == 1) {
            // Single-frame layout: "0" FS M00 FS 1.63 FS msg1 FS msg2 and so on.
            field = "0" + POSLinkCommon.FS + field;
            msgs.add(field + arrFields.get(0));
        } else {
            for (int i = 0; i < arrFields.size(); i++) {
                String frame;
                if (i == arrFields.size() - 1) {
                    frame = "0";
                } else {
                    frame = "1";
                }
                // 0x1C is the separator the response parser splits on. Frames after the first
                // carry only the flag and this separator before their chunk.
                char c = 0x1C;
                if (i == 0) {
                    frame += c;
                    frame += field;
                } else {
                    frame += c;
                }
                frame += arrFields.get(i);
                msgs.add(frame);
            }
        }
        return 0;
    }

    /**
     * Concatenates the encoded messages, each preceded by FS, into chunks limited by maxChunkSize.
     * The FS about to be added is not counted in the length checks. The trailing builder is always
     * added, so the result has at least one element: an empty string when there are no messages.
     */
    private static ArrayList<String> splitByLength(ArrayList<String> encodeMsgs) {
        ArrayList<String> arrFields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (String item : encodeMsgs) {
            //先计算是否超长
            String lenSum = field.toString() + item;
            if (lenSum.length() <= maxChunkSize) {
                //没有超长，全部输出
                field.append(POSLinkCommon.FS);
                field.append(item);
            } else {
                //判断本加密字符串是否全部可以放入一个字段
                if (lenSum.length() - maxChunkSize >= item.length()) {
                    //全部块放入新的字段
                    arrFields.add(field.toString());
                    field.setLength(0);
                    field.append(POSLinkCommon.FS);
                    field.append(item);
                } else {
                    //结合之前的字段，取部分内容放入之前字段
                    String insertContent = item.substring(0, maxChunkSize - field.length());
                    String nextContent = item.substring(maxChunkSize - field.length());
                    field.append(POSLinkCommon.FS);
                    field.append(insertContent);
                    arrFields.add(field.toString());
                    field.setLength(0);
                    field.append(nextContent);
                }
            }
        }
        arrFields.add(field.toString());
        return arrFields;
    }

    /**
     * Calls the no-argument pack method declared on the request's runtime class, whether private
     * or not; getDeclaredMethod does not search superclasses. Any reflection failure prints the
     * stack trace and yields null.
     */
    private static BaseRequest invokePack(BaseRequest req) {
        try {
            Method method = req.getClass().getDeclaredMethod("pack");
            method.setAccessible(true);
            return (BaseRequest) method.invoke(req);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }
}
