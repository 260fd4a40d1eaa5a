/*
 * Carries a single public string, HostTID, which starts empty.
 */
package com.pax.poslink;

public class HostCredentialInfo {

    public String HostTID = "";

}
