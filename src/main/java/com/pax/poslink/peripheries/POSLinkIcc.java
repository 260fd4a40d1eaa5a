package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ApduRespInfo;
import com.pax.poslink.entity.ApduSendInfo;
import com.pax.poslink.exceptions.PaxIccException;

/**
 * ICC communication object to handle EMV Device commands.
 *
 * <pre>
 * Under normal circumstances, this class is used as following:
 *  1.  Create an instance of POSLinkIcc.  There can only be one
 *      and it can be retrieved through the getInstance() method.
 *  2.  Call the detect() method to check whether an IC card is present.
 *  3.  Call the init() method to initialize the card.
 *  4.  Call isoCommandByApdu() to exchange APDU commands.
 *  5.  Call the close() method when finished.
 * </pre>
 */
public class POSLinkIcc {

    private IccManagerProxy proxy;

    private static POSLinkIcc instance = null;

    private POSLinkIcc(Context context) {
        // Every call is passed straight to the proxy, and the proxy's PaxIccException reaches the
        // caller unchanged.
        proxy = new IccManagerProxy(context);
    }

    /**
     * Gets an instance of this class, and if one does not exist, creates a new instance.
     *
     * @param context Context
     * @return instance of {@link POSLinkIcc}.
     */
    public static synchronized POSLinkIcc getInstance(Context context) {
        if (instance == null) {
            // Unlike the other peripheries, the context is given to the proxy as passed rather
            // than converted to the application context. Only the first call's context is used.
            instance = new POSLinkIcc(context);
        }
        return instance;
    }

    /**
     * Enable or disable card-inserted auto-respond
     *
     * @param slotType Slot type
     * @param onOff    Auto respond on or off
     * @throws PaxIccException exception
     */
    public void autoResp(byte slotType, boolean onOff) throws PaxIccException {
        proxy.autoRespond(slotType, onOff);
    }

    /**
     * Closes the icc module for the given slot.
     *
     * @param slotType Slot type
     * @throws PaxIccException exception
     */
    public void close(byte slotType) throws PaxIccException {
        proxy.closeIcc(slotType);
    }

    /**
     * Detects whether a card is present in the given slot.
     *
     * @param slotType Slot type
     * @return {@code true} if a card is detected, {@code false} if not.
     * @throws PaxIccException exception
     */
    public boolean detect(byte slotType) throws PaxIccException {
        return proxy.detectCard(slotType);

    }

    /**
     * Initializes the IC module for the given slot.
     *
     * @param slotType Slot type
     * @return data returned by the card module.
     * @throws PaxIccException exception
     */
    public byte[] init(byte slotType) throws PaxIccException {
        return proxy.initIcc(slotType);
    }

    /**
     * Send any of the commands supported by package
     *
     * @param slotType Slot type
     * @param apdu     Command data
     * @return information contains response APDU and status code
     * @throws PaxIccException exception
     */
    public ApduRespInfo isoCommandByApdu(byte slotType, ApduSendInfo apdu) throws PaxIccException {
        return proxy.sendIsoCommand(slotType, apdu);
    }

    /**
     * Turns the light on or off.
     *
     * @param onOff Light on or off
     * @throws PaxIccException exception
     */
    public void light(boolean onOff) throws PaxIccException {
        // true is passed to the proxy as 1 and false as 0.
        proxy.setLight(onOff ? (byte) 1 : 0);
    }
}
