/*
 * Immutable value object for one APN entry. All fields are public, final and set once by the
 * constructor; the numeric and boolean ones are boxed, so any field can hold null.
 */
package com.pax.poslink.entity;

/**
 * One access point (APN) of the terminal's mobile data settings.
 */
public class ApnInfo {
    public final String apn;
    /**
     * Boxed Integer and Boolean fields may be null, so unboxing them without a check can throw
     * NullPointerException.
     */
    public final Integer authtype;
    public final Integer bearer;
    public final Boolean carrierEnabled;
    public final Integer current;
    public final Integer id;
    /**
     * Strings are stored exactly as given; nothing here checks their format or whether they are
     * empty.
     */
    public final String mcc;
    public final String mmsc;
    public final String mmsport;
    public final String mmsproxy;
    public final String mnc;
    public final String mvnoMatchData;
    public final String mvnoType;
    public final String name;
    public final String numeric;
    public final String password;
    public final String port;
    public final String protocol;
    public final String proxy;
    public final String roamingProtocol;
    public final String server;
    public final String type;
    public final String user;

    /**
     * Arguments map one-to-one, in declaration order, onto the fields of the same names. With 23
     * positional parameters of repeating types, swapping two String or Integer arguments still
     * compiles, so callers must match the order exactly.
     */
    public ApnInfo(String apn,
                   Integer authtype,
                   Integer bearer,
                   Boolean carrierEnabled,
                   Integer current,
                   Integer id,
                   String mcc,
                   String mmsc,
                   String mmsport,
                   String mmsproxy,
                   String mnc,
                   String mvnoMatchData,
                   String mvnoType,
                   String name,
                   String numeric,
                   String password,
                   String port,
                   String protocol,
                   String proxy,
                   String roamingProtocol,
                   String server,
                   String type,
                   String user) {
        this.apn = apn;
        this.authtype = authtype;
        this.bearer = bearer;
        this.carrierEnabled = carrierEnabled;
        this.current = current;
        this.id = id;
        this.mcc = mcc;
        this.mmsc = mmsc;
        this.mmsport = mmsport;
        this.mmsproxy = mmsproxy;
        this.mnc = mnc;
        this.mvnoMatchData = mvnoMatchData;
        this.mvnoType = mvnoType;
        this.name = name;
        this.numeric = numeric;
        this.password = password;
        this.port = port;
        this.protocol = protocol;
        this.proxy = proxy;
        this.roamingProtocol = roamingProtocol;
        this.server = server;
        this.type = type;
        this.user = user;
    }
}
