/*
 * Names transaction types as public static final String constants, with no other members or
 * behaviour.
 */
package com.pax.poslink.constant;

public class TransType {

    /**
     * Most values equal their constant names, but some do not: FORCED_ holds FORCED ADD,
     * UNLOAD_ADD holds UNLOAD, and ACCOUNTPAYMENT holds ACCOUNT PAYMENT with a space.
     */
    public static final String SALE = "SALE";
    public static final String AUTH = "AUTH";
    public static final String ISSUE = "ISSUE";
    /**
     * This value has a space between the words, unlike FORCEAUTH below, which has none.
     */
    public static final String FORCED_ISSUE = "FORCED ISSUE";
    public static final String FORCEAUTH = "FORCEAUTH";
    public static final String FORCED_ = "FORCED ADD";
    public static final String POSTAUTH = "POSTAUTH";
    public static final String RETURN = "RETURN";
    public static final String REWARDS = "REWARDS";
    public static final String REACTIVATE = "REACTIVATE";
    public static final String REPLACE = "REPLACE";
    public static final String REPORTLOST = "REPORTLOST";
    public static final String RENEW = "RENEW";
    public static final String TOKENIZE = "TOKENIZE";
    /**
     * VOID holds the bare word; the typed void forms are at the end of the class.
     */
    public static final String VOID = "VOID";
    public static final String INQUIRY = "INQUIRY";
    public static final String REVERSAL = "REVERSAL";
    public static final String ADJUST = "ADJUST";
    public static final String WITHDRAWAL = "WITHDRAWAL";
    public static final String DEPOSIT = "DEPOSIT";
    public static final String BALANCEWITHLOCK = "BALANCEWITHLOCK";
    public static final String REDEMPTIONWITHUNLOCK = "REDEMPTIONWITHUNLOCK";
    public static final String INCREMENTALAUTH = "INCREMENTALAUTH";
    public static final String FINALIZE = "FINALIZE";
    public static final String DEACTIVATE = "DEACTIVATE";
    public static final String ACTIVATE = "ACTIVATE";
    public static final String CASHOUT = "CASHOUT";
    public static final String MERGE = "MERGE";
    public static final String CONVERT = "CONVERT";
    public static final String GETCONVERTDETAIL = "GETCONVERTDETAIL";
    public static final String VERIFY = "VERIFY";
    public static final String REDEEM = "REDEEM";
    public static final String ACCOUNTPAYMENT = "ACCOUNT PAYMENT";
    /**
     * UNKNOWN is an ordinary text value like the others, not a null or empty marker.
     */
    public static final String UNKNOWN = "UNKNOWN";
    public static final String RELOAD = "RELOAD";
    public static final String UNLOAD_ADD = "UNLOAD";
    /**
     * Each typed void is VOID, one space, then the base value, e.g. VOID plus AUTH gives VOID AUTH
     * and VOID plus FORCEAUTH gives VOID FORCEAUTH, so the constant name's underscore does not
     * appear in the value.
     */
    public static final String VOID_AUTH = "VOID AUTH";
    public static final String VOID_FORCEAUTH = "VOID FORCEAUTH";
    public static final String VOID_POSTAUTH = "VOID POSTAUTH";
    public static final String VOID_SALE = "VOID SALE";
    public static final String VOID_RETURN = "VOID RETURN";
    public static final String VOID_WITHDRAWAL = "VOID WITHDRAWAL";

}
