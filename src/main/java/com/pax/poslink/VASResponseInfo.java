/*
 * Holds VAS reply data; with no constructor, all three fields start null.
 */
package com.pax.poslink;

public class VASResponseInfo {
    public String[] VASData;
    public String NDEFData;
    public String VASCode;
}
