/*
 * Declares starting and stopping card reading around a callback that receives connect, disconnect
 * and swipe events, plus the mode queries. The implementation in ApiAdapterFactory answers the two
 * mode queries as exact opposites.
 */
package com.velmeren.Devices.JalmeTro.apiadapter;

/**
 * The magnetic stripe reader of an Elo platform. In keyboard mode the reader types the card data
 * into the focused field; in HID mode the data goes to the callback.
 */
public interface MsrAdapter {
    interface MsrCallback {
        void onDeviceConnected();

        void onDeviceDisconnected();

        /**
         * Receives the swiped card data as one string.
         */
        void onCardSwipe(String data);
    }

    void startMSR(MsrCallback callback);

    void stopMSR();

    boolean isMsrInKbMode();

    boolean isMsrInHidMode();

    void setMsrKbMode();
}
