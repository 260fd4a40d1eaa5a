/*
 * Holds an upload outcome: a success flag starting false, an sn string and two error-code strings,
 * all starting empty.
 */
package com.pax.poslink.entity;

public class UploadResult {

    public boolean isSuccessful;

    public String sn;

    public String terminalUploadErrorCode;

    public String posLinkUploadErrorCode;

    public UploadResult() {
        isSuccessful = false;
        sn = "";
        terminalUploadErrorCode = "";
        posLinkUploadErrorCode = "";
    }

}
