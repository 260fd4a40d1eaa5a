/*
 * Holds address-verification fields as public strings, each starting empty rather than null.
 */
package com.pax.poslink.entity;

public class AVSInformation {
    public String ZipCode = "";
    public String Address = "";
    public String Address2 = "";
    public String AVSApprovalCode = "";
    public String AVSMessage = "";
}
