/*
 * Validates a CustomFormRequest and appends one framed D00 message to the caller's list, returning
 * 0 or a code listed in POSLinkCommon.errorMessages.
 */
package com.pax.poslink;

import java.util.ArrayList;

/**
 * Packs a custom form run: STX D00 FS version FS form name FS timeout FS continuous screen ETX LRC.
 */
class CustomFormPacker {

    static int pack(CustomFormRequest request, ArrayList<String> out) {
        return packCustomForm(request, out);
    }

    static int packCustomForm(CustomFormRequest request, ArrayList<String> out) {
        if (request == null) {
            return -998;
        }
        // The match is exact and case-sensitive; any other TransType gives -1004 and nothing is
        // added to the list.
        if (!"RUN FORM".equals(request.TransType)) {
            return -1004;
        }
        String frame = "D00" + POSLinkCommon.FS + "1.63" + POSLinkCommon.FS + request.FormName + POSLinkCommon.FS
                + request.TimeOut + POSLinkCommon.FS + request.ContinuousScreen + POSLinkCommon.ETX;
        // The LRC covers the command through ETX but not STX.
        out.add(POSLinkCommon.STX + frame + POSLinkCommon.lrc(frame));
        return 0;
    }
}
