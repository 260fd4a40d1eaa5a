/*
 * Builds a new PosLink for the given Context on every call. Nothing is cached or shared between
 * callers.
 */
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

/**
 * Makes the PosLink that the peripheral helpers send their requests through.
 */
public class POSLinkCreator {

    public static PosLink createPoslink(Context context) {
        return new PosLink(context);
    }
}
