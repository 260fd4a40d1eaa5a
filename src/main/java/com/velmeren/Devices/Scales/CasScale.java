/*
 * Decodes a fixed ten-character reply itself and hands longer replies to the inherited parsing.
 * The status override below applies on both paths, because the parent's parseResponse calls
 * processStatusMessage virtually.
 */
package com.velmeren.Devices.Scales;

import android.content.Intent;

public class CasScale extends LegacyScale {
    @Override
    protected Intent parseResponse() {
        Intent intent = null;

        // Characters 0 to 5 are weight, 6 to 7 units and 8 to 9 status. For example, "  1.25LB01"
        // gives weight 1.25, units LB and UNDER CAPACITY. Replies shorter than ten characters
        // return null.
        if (mResponseBuffer.length() == 10) {
            String weight = mResponseBuffer.substring(0, 6);
            String units = mResponseBuffer.substring(6, 8);
            String statusMsg = processStatusMessage(mResponseBuffer.substring(8, 10), mResponseBufferBytes);
            intent = createScaleResponseIntent(statusMsg, weight, units);
        } else if (mResponseBuffer.length() > 10) { //proceed as with NCI scale
            intent = super.parseResponse();
        }

        return intent;
    }

    @Override
    protected String processStatusMessage(String statusMessage, byte[] messageBytes) {
        if (statusMessage.startsWith("S") && statusMessage.length() > 1) {
            statusMessage = statusMessage.substring(1);
        }

        String decodedStatus = null;
        // Only the last two characters matter after the optional S; unlisted codes such as 00 mean
        // no status.
        if (statusMessage.endsWith("01")) {
            decodedStatus = STATUS_UNDER_CAPACITY;
        } else if (statusMessage.endsWith("02")) {
            decodedStatus = STATUS_OVER_CAPACITY;
        } else if (statusMessage.endsWith("20")) {
            decodedStatus = STATUS_CENTER_OF_ZERO;
        } else if (statusMessage.endsWith("10")) {
            decodedStatus = STATUS_MOTION;
        }

        return decodedStatus;
    }
}
