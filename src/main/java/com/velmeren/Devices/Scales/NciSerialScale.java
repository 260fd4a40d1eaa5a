/*
 * Parses the common framed serial reply. Bytes accumulate until an ETX character ends the frame.
 * The text before the CR LF separator then gives weight and units, and the text after it gives the
 * status, decoded by an overridable method.
 */
package com.velmeren.Devices.Scales;

import android.content.Intent;

public abstract class NciSerialScale extends UsbSerialScale {
    // Separates the weight part from the status part of the response
    private static final String MESSAGE_SEPARATOR = "\r\n";

    @Override
    protected void appendResponseBuffer(String data) {
        mResponseBuffer = mResponseBuffer + data;

        int length = mResponseBuffer.length();

        //test if the buffer contains the end of the message
        if (length > 2 && mResponseBuffer.charAt(length - 1) == '\3') {
            // Drops the first character and the last two. For example, LF, " 1.50lb", CR LF,
            // "S00", CR, ETX becomes " 1.50lb", CR LF, "S00".
            mResponseBuffer = mResponseBuffer.substring(1, length - 2);
            mIsFullResponseReceived = true;
        }
    }

    @Override
    protected Intent parseResponse() {
        // Buffers of 8 characters or fewer, and buffers without the separator, are decoded whole
        // as a status with no weight or units.
        if (mResponseBuffer.length() > 8) {
            String[] parts = mResponseBuffer.split(MESSAGE_SEPARATOR);
            if (parts.length > 1) {
                String responseText = parts[0].trim();
                String status = parts[1].trim();

                String justNumbers = responseText.replaceAll("[^\\d.,]", "");
                if (justNumbers.length() > 0) {
                    // Only digits, dots and commas are counted, and a leading minus is added back,
                    // which assumes the number comes first and is unbroken. For example, "-1.50lb"
                    // gives 4 + 1 = 5, so weight is "-1.50" and units "lb";
                    // createScaleResponseIntent then turns the negative weight into UNDER
                    // CAPACITY.
                    int lastIndex = justNumbers.length() + (responseText.startsWith("-") ? 1 : 0);

                    String weight = responseText.substring(0, lastIndex);
                    String units = responseText.substring(lastIndex);

                    return createScaleResponseIntent(processStatusMessage(status, mResponseBufferBytes), weight, units);
                }
            }
        }

        return createScaleResponseIntent(processStatusMessage(mResponseBuffer, mResponseBufferBytes), null, null);
    }

    /**
     * A leading S is stripped unless it is the whole text. Checks run in order, so text ending in
     * 1 is UNDER CAPACITY before later tests. "S00" decodes to null, a good reading, and "S10"
     * decodes to MOTION.
     */
    protected String processStatusMessage(String statusMessage, byte[] messageBytes) {
        if (statusMessage.startsWith("S") && statusMessage.length() > 1) {
            statusMessage = statusMessage.substring(1);
        }

        String decodedStatus = null;
        if (statusMessage.startsWith("________")
                || statusMessage.endsWith("1")) {
            decodedStatus = STATUS_UNDER_CAPACITY;
        } else if (statusMessage.startsWith("^^^^^^^^")
                || statusMessage.endsWith("2")) {
            decodedStatus = STATUS_OVER_CAPACITY;
        } else if (statusMessage.startsWith("--------")
                || statusMessage.endsWith("20")) {
            decodedStatus = STATUS_CENTER_OF_ZERO;
        } else if (statusMessage.endsWith("10")) {
            decodedStatus = STATUS_MOTION;
        }

        return decodedStatus;
    }
}
