/*
 * Contract shared by the connection classes: connect with a timeout, exchange one request string
 * per doCommunication call, then disconnect. Results are either a payload or one of the constant
 * strings below, and callers can check a result for membership in ERROR_MSGS or SERVER_ERROR_MSGS.
 */
package com.pax.poslink.aidl;

import java.util.Arrays;
import java.util.List;

public interface IAIDLConnection {
    String ERROR_BROADPOS_NOT_FOUND = "ERROR:BROADPOS NOT FOUND";
    String ERROR_JSON_ERROR = "ERROR:JSON ERROR";
    String ERROR_SERVICE_CONNECT_EXCEPTION = "ERROR: SERVICE CONNECT EXCEPTION";
    String CONNECT_TIMOUT = "CONNECT TIMEOUT";
    String CONNECT_SUCC = "SUCC";
    String ERROR_MULTIPLE_BROADPOS_FOUND = "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
    String ERROR_BROADPOS_NOT_SUPPORT = "ERROR:BROADPOS NOT SUPPORT.";
    String ERROR_BROADPOS_NOT_SUPPORT_DETECT= "ERROR:BroadPOS does not support this Detect mode.";

    List<String> ERROR_MSGS = Arrays.asList(ERROR_BROADPOS_NOT_FOUND,
            ERROR_JSON_ERROR,
            ERROR_SERVICE_CONNECT_EXCEPTION,
            ERROR_MULTIPLE_BROADPOS_FOUND,
            ERROR_BROADPOS_NOT_SUPPORT
    );


    List<String> SERVER_ERROR_MSGS = Arrays.asList(
            ERROR_BROADPOS_NOT_SUPPORT_DETECT
    );

    String connect(int timeout);

    void disconnect();

    String doCommunication(String req);
}
