/*
 * Packs a PayloadRequest into a single X00 frame whose body is the Base64 form of the payload
 * text. The frame is then wrapped as STX, body, ETX and an LRC computed over body plus ETX.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.Base64;
import com.pax.poslink.util.KillNullUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.ArrayList;

class PayloadRequestPacker {
    /**
     * Returns 0 with one packet appended, or -998 from buildPayloadFrame when the request is null.
     */
    public static int packPayload(PayloadRequest req, ArrayList<String> packets) {
        ArrayList<String> arrFrames = new ArrayList<>();
        int ret;
        ret = buildPayloadFrame(arrFrames, req);
        if (ret < 0) return ret;
        for (int i = 0; i < arrFrames.size(); i++) {
            String frame = arrFrames.get(i);
            frame += POSLinkCommon.ETX;
            char lrc = POSLinkCommon.lrc(frame);
            String enc = new StringBuilder()
                    .append(POSLinkCommon.STX).append(frame).append(lrc).toString();
            packets.add(enc);
        }
        return 0;
    }

    private static int buildPayloadFrame(ArrayList<String> payloadReq, PayloadRequest req) {
        if (req == null) {
            LogStaticWrapper.getLog().e("packBatch,request is null");
            return -998;
        }

        String reqFrameData = "";

        final String version = "1.63";
        String field = new StringBuilder()
                .append("X").append("00").append(POSLinkCommon.FS).toString();
        field += version;
        final String cmdCode = "X00";

        try {
            // Any exception from killNull is printed and ignored, so packing continues with the
            // request as it stands.
            KillNullUtil.killNull(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

        reqFrameData = encodePayloadBody(cmdCode, req);

        payloadReq.add(field + reqFrameData);
        return 0;
    }

    /**
     * Only command code X00 yields a body: FS followed by the encoded payload. Any other code
     * yields an empty string. The resulting frame reads X00 FS 1.63 FS payload.
     */
    private static String encodePayloadBody(String cmdCode, PayloadRequest req) {
        String reqFrameData = "";
        if (cmdCode.compareTo("X00") == 0) {
            reqFrameData += new StringBuilder().append("").append(POSLinkCommon.FS).toString();

            reqFrameData += Base64.encodeToString(req.Payload.getBytes(), 2);

        }
        return reqFrameData;
    }
}
