/*
 * Fills a PayloadResponse from parsed reply fields, Base64-decoding the payload at index 4.
 */
package com.pax.poslink;

import com.pax.poslink.ssl.Base64;

import java.util.Arrays;

class PayloadResponseParser {
    public int parsePayloadResponse(int cmdCode, String[] fields, PayloadResponse payloadResp) {
        // Pads to five entries with empty strings, so indexes 2 to 4 always exist; longer arrays
        // are cut to five.
        fields = padArray(fields, 5);
        payloadResp.ResultCode = fields[2];
        payloadResp.ResultTxt = fields[3];

        String strPayload = "";
        try {
            // A decode failure is ignored and leaves the payload empty; the method returns 0 in
            // every case.
            strPayload = Base64.decodeToString(fields[4], 0);
        } catch (Exception ex) {
            //忽略, 强制解析
        }
        payloadResp.Payload = strPayload;
        return 0;
    }

    public String[] padArray(String[] ss, int len) {
        String[] ret = new String[len];  // default init fill with null
        Arrays.fill(ret, "");
        System.arraycopy(ss, 0, ret, 0, Math.min(len, ss.length));
        return ret;
    }
}
