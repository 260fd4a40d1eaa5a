/*
 * Runs the start-up steps that every init variant shares: it first turns the BuildVariant flag
 * off, then logs a verbose line that carries the library version.
 */
package com.pax.poslink.poslink;

import com.pax.poslink.AbstractPosLink;
import com.pax.poslink.device.BuildVariant;
import com.pax.poslink.util.LogStaticWrapper;

/**
 * The start-up steps that every POSLinkAndroid.init variant shares.
 */
public class BasePOSLinkAndroid {

    public static void baseInit() {
        BuildVariant.setEnabled(false);
        LogStaticWrapper.getLog().v("POSLink init, version " + AbstractPosLink.getVersion());
    }
}
