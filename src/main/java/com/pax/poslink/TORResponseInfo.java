/*
 * Groups thirteen public String fields for a record's host reply and original transaction details.
 */
package com.pax.poslink;

public class TORResponseInfo {
    public String RecordType;
    public String ReversalTimeStamp;
    public String HostResponseCode;
    public String HostResponseMessage;
    public String HostReferenceNumber;
    public String GatewayTransactionID;
    public String OrigAmount;
    public String MaskedPAN;
    public String BatchNo;
    public String ReversalAuthCode;
    public String OrigTransType;
    public String OrigTransDateTime;
    public String OrigTransAuthCode;

    /**
     * Sets all thirteen fields to "", so readers get empty text rather than null until values are
     * filled in.
     */
    public TORResponseInfo() {
        RecordType = "";
        ReversalTimeStamp = "";
        HostResponseCode = "";
        HostResponseMessage = "";
        HostReferenceNumber = "";
        GatewayTransactionID = "";
        OrigAmount = "";
        MaskedPAN = "";
        BatchNo = "";
        ReversalAuthCode = "";
        OrigTransType = "";
        OrigTransDateTime = "";
        OrigTransAuthCode = "";
    }
}
