/*
 * Holds EMV tag values as strings, one field per tag, each tagged with the ExtDataName key it is
 * known by.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class EmvTag {

    @ExtDataName("TC")
    public String Tc;

    @ExtDataName("TVR")
    public String Tvr;

    @ExtDataName("AID")
    public String Aid;

    @ExtDataName("TSI")
    public String Tsi;

    @ExtDataName("ATC")
    public String Atc;

    /**
     * Keys can differ from field names: AppLabel uses APPLAB and AppPreferName uses APPPN.
     */
    @ExtDataName("APPLAB")
    public String AppLabel;

    @ExtDataName("APPPN")
    public String AppPreferName;

    @ExtDataName("IAD")
    public String Iad;

    @ExtDataName("ARC")
    public String Arc;

    @ExtDataName("CID")
    public String Cid;

    @ExtDataName("CVM")
    public String Cvm;

    @ExtDataName("ARQC")
    public String Arqc;

    /**
     * Every field starts as an empty string, so an unset tag reads as empty rather than null.
     */
    public EmvTag(){
        Tc = "";
        Tvr = "";
        Aid = "";
        Tsi = "";
        Atc = "";
        AppLabel = "";
        AppPreferName = "";
        Iad = "";
        Arc = "";
        Cid = "";
        Cvm = "";
        Arqc = "";
    }
}
