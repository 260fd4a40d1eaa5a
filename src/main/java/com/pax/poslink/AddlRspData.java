/*
 * Holds additional response data as public string fields, grouped by the existing comments into
 * EDC and Discover network items; it has no behavior, and callers read and write every field
 * directly.
 */
package com.pax.poslink;

public class AddlRspData {
    /**
     * Every field starts as an empty string rather than null, so a caller can read or concatenate
     * any field before it has been filled.
     */
    public String ACI = "";
    public String CardLevelResult = "";
    //EDC Additional Response Data
    public String BankNetData = "";
    public String POSEntryModeChg = "";
    //Discover Network Data
    public String DiscProcCode = "";
    public String DiscPOSEntry = "";
    public String DiscRespCode = "";
    public String DiscTransQualifier = "";
    public String DiscNRID = "";
    public String TrnmsnDateTime = "";
    public String CVVErrorCode = "";
    public String TermEntryCapablt = "";
    public String EMVTags = "";
    public String TransID = "";
    public String SourceReasonCode = "";
    public String TranEditErrCode = "";
    public String POSData = "";
    public String OrigSTAN = "";
    public String XCodeResp = "";
    //Athentication Network ID
    public String AthNtwkID = "";
    public String POSEntryMode = "";
    public String ServCode = "";

    public String SpendQInd = "";
    public String WltID = "";
    public String LocalDateTime = "";
}
