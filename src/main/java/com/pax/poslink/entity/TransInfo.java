/*
 * Holds extra per-transaction results as string fields, each tagged with an ExtDataName key and
 * set to an empty string in the constructor.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class TransInfo {

    /**
     * Keys abbreviate some fields, e.g. DiscountAmount uses DISAMT and ChargedAmount uses CHGAMT.
     */
    @ExtDataName("DISAMT")
    public String DiscountAmount;

    @ExtDataName("CHGAMT")
    public String ChargedAmount;

    @ExtDataName("SIGNSTATUS")
    public String SignatureStatus;

    /**
     * The three FPS keys share a prefix but fill three separate fields.
     */
    @ExtDataName("FPS")
    public String Fps;

    @ExtDataName("FPSSIGN")
    public String FpsSignature;

    @ExtDataName("FPSRECEIPT")
    public String FpsReceipt;

    @ExtDataName("TOKEN")
    public String Token;

    /**
     * HRef is the only key in mixed case; every other key is upper case, so key text cannot be
     * rebuilt from field names.
     */
    @ExtDataName("HRef")
    public String HRef;

    @ExtDataName("SN")
    public String SN;

    @ExtDataName("SETTLEMENTDATE")
    public String SettlementDate;

    @ExtDataName("HOSTECHODATA")
    public String HostEchoData;

    @ExtDataName("PINSTATUSNUM")
    public String PinStatusNum;

    @ExtDataName("VALCODE")
    public String ValidationCode;

    @ExtDataName("USERLANGUAGESTATUS")
    public String UserLanguageStatus;

    @ExtDataName("GLOBALUID")
    public String GlobalUid;

    /**
     * Every field starts empty, so a value the terminal never sent reads as empty, not null.
     */
    public TransInfo() {
        DiscountAmount = "";
        ChargedAmount = "";
        SignatureStatus = "";
        Fps = "";
        FpsSignature = "";
        FpsReceipt = "";
        Token = "";
        HRef = "";
        SN = "";
        SettlementDate = "";
        HostEchoData = "";
        PinStatusNum = "";
        ValidationCode = "";
        UserLanguageStatus = "";
        GlobalUid = "";
    }

}
