/*
 * Replaces only the status decoding of the legacy scale. After an optional leading S, an ending of
 * p4 or q0 means under capacity and a 1r prefix means over capacity. An ending of 20 means center
 * of zero, 10 means motion, and anything else means no status.
 */
package com.velmeren.Devices.Scales;

public class ToledoLegacyScale extends LegacyScale {
    @Override
    protected String processStatusMessage(String statusMessage, byte[] messageBytes) {
        if (statusMessage.startsWith("S") && statusMessage.length() > 1) {
            statusMessage = statusMessage.substring(1);
        }

        String decodedStatus = null;
        if (statusMessage.endsWith("p4") || statusMessage.endsWith("q0")) {
            decodedStatus = STATUS_UNDER_CAPACITY;
        } else if (statusMessage.startsWith("1r")) {
            decodedStatus = STATUS_OVER_CAPACITY;
        } else if (statusMessage.endsWith("20")) {
            decodedStatus = STATUS_CENTER_OF_ZERO;
        } else if (statusMessage.endsWith("10")) {
            decodedStatus = STATUS_MOTION;
        }

        return decodedStatus;
    }
}
