package com.velmeren.Devices.Scales;

/**
 * Reads the raw status bytes first and falls back to text matching when they cannot be parsed into
 * two bytes.
 */
public class ToledoScale extends NciSerialScale {
    private static final int DEVICE_VID = 3768;
    private static final int DEVICE_PID = 8704;

    @Override
    protected int getVendorId() {
        return DEVICE_VID;
    }

    @Override
    protected int getProductId() {
        return DEVICE_PID;
    }

    @Override
    protected String processStatusMessage(String statusMessage, byte[] messageBytes) {
        byte[] status = parseStatusBytes(messageBytes);
        // With two status bytes and none of the flags below set, the result stays centre of zero.
        String decodedStatus = STATUS_CENTER_OF_ZERO;
        if (status.length == 2) {
            byte status1 = status[0];
            byte status2 = status[1];

            if (isBitSet(status2, 0) || statusMessage.endsWith("p4")) {
                // Bit 0 of the second status byte: weight is outside the capacity of the display
                decodedStatus = STATUS_UNDER_CAPACITY;
            } else if (isBitSet(status2, 1)) {
                // Bit 1 of the second status byte: over capacity
                decodedStatus = STATUS_OVER_CAPACITY;
            } else if (isBitSet(status1, 0)) {
                // Bit 0 of the first status byte: scale is in motion
                decodedStatus = STATUS_MOTION;
            } else if (!isBitSet(status1, 1)) {
                // Bit 1 of the first status byte clear: no status to report
                decodedStatus = null;
            }

            logMessage(String.format("Processed status bytes: %s, %s (%s)", byteToBinaryString(status1), byteToBinaryString(status2), decodedStatus));

            return decodedStatus;
        }

        if (statusMessage.startsWith("S") && statusMessage.length() > 1) {
            statusMessage = statusMessage.substring(1);
        }

        logMessage("Status bytes parsing failed, defaulting to original implementation");

        // Text fallback: an ending "4" is checked before the "r"/"q" test, which comes before the
        // leading "2" and "1" tests.
        if (statusMessage.endsWith("4")) {
            decodedStatus = STATUS_UNDER_CAPACITY;
        } else if (statusMessage.contains("r") || statusMessage.contains("q")) {
            decodedStatus = STATUS_OVER_CAPACITY;
        } else if (statusMessage.startsWith("2")) {
            decodedStatus = STATUS_CENTER_OF_ZERO;
        } else if (statusMessage.startsWith("1")) {
            decodedStatus = STATUS_MOTION;
        } else {
            decodedStatus = null;
        }

        return decodedStatus;
    }
}
