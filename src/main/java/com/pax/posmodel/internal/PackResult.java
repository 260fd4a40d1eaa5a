/*
 * Plain holder: ret starts at 0 and packList stays null until it is filled in.
 */
package com.pax.posmodel.internal;

import java.util.List;

/**
 * The messages of a packed request, or ret -1 when packing failed.
 */
public class PackResult {
    public int ret = 0;
    public List<String> packList;
}
