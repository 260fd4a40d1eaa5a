/*
 * Reassembles replies from LF/CR-delimited chunks and decodes a fixed 18-character frame into
 * status, motion, weight and units. It adds zero-error and tare-error statuses of its own.
 */
package com.velmeren.Devices.Scales;

import android.content.Intent;

public class DetectoScale extends UsbSerialScale {
    private static final String STATUS_ZERO_ERROR = "ZERO ERROR";
    private static final String STATUS_TARE_ERROR = "TARE ERROR";

    @Override
    protected void appendResponseBuffer(String data) {
        // A chunk starting with LF discards anything buffered; if it also ends with CR, the
        // message is complete in one chunk.
        if (data.startsWith("\n")) { //beginning of the message, strip the new line char
            mIsFullResponseReceived = data.endsWith("\r");
            mResponseBuffer = data.replace("\n", "").replace("\r", "");
        } else if (!data.endsWith("\r")) { //still receiving the response
            mResponseBuffer = mResponseBuffer + data.replace("\r", "");
        } else { //end of the message, strip the CR char
            mResponseBuffer = mResponseBuffer + data.replace("\r", "");
            mIsFullResponseReceived = true;
        }
    }

    @Override
    protected Intent parseResponse() {
        Intent intent = null;
        // Position 0 holds the status, 3 the motion flag, 5 to 14 the weight and 15 to 17 the
        // units; frames of any other length return null.
        if (mResponseBuffer.length() == 18) {
            String weight = mResponseBuffer.substring(5, 15).trim();
            String units = mResponseBuffer.substring(15, 18).trim();
            String statusMsg = processStatusMessage(mResponseBuffer.charAt(0));
            char moveIndicator = mResponseBuffer.charAt(3);
            // A decoded status wins over the motion flag, so an over-capacity frame marked M still
            // reports OVER CAPACITY.
            if (statusMsg == null && moveIndicator == 'M') {
                statusMsg = STATUS_MOTION;
            }
            intent = createScaleResponseIntent(statusMsg, weight, units);
        }
        return intent;
    }

    /**
     * Clears the throttled error memory first so the next error after the reset is reported at
     * once.
     */
    public void resetScale() {
        resetErrorStatus();
        sendCommand("\u001B"); //ESC char
    }

    /**
     * Unlisted characters, such as a space, mean no status.
     */
    private String processStatusMessage(char statusByte) {
        String decodedStatus = null;
        if (statusByte == 'U') {
            decodedStatus = STATUS_UNDER_CAPACITY;
        } else if (statusByte == 'O') {
            decodedStatus = STATUS_OVER_CAPACITY;
        } else if (statusByte == 'Z') {
            decodedStatus = STATUS_CENTER_OF_ZERO;
        } else if (statusByte == 'I' || statusByte == 'E') {
            decodedStatus = STATUS_ZERO_ERROR;
        } else if (statusByte == 'T') {
            decodedStatus = STATUS_TARE_ERROR;
        }

        return decodedStatus;
    }
}
