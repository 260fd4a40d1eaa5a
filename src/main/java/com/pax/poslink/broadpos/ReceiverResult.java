/*
 * Carries one broadcast's translated code and message; the protected setters let package classes
 * such as BroadPOSReceiverHelper fill it.
 */
package com.pax.poslink.broadpos;

public class ReceiverResult {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected void setMessage(String message) {
        this.message = message;
    }
}
