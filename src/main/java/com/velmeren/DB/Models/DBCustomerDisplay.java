/*
 * Reads the one non-deleted customer display record and combines it with process-wide state to
 * decide which display features the register may use. isAvailable needs two things: an enabled
 * record, and either a presentation context registered through setPresentationContext or at least
 * one client connected to the customer display server. The signature and tip checks build on
 * isAvailable. The server address and port are kept in device settings, not in the synced record,
 * so each register keeps its own.
 */
package com.velmeren.DB.Models;

import android.content.Context;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Settings of the customer-facing display (a second screen or a display device on the network).
 */
@Table(name = "DBCustomerDisplay", id = "_id")
public class DBCustomerDisplay extends SyncableEntity {
    private static final String SERVER_IP_ADDRESS_KEY = "CUSTOMER_DISPLAY_SERVER_IP_ADDRESS_KEY";
    private static final String SERVER_PORT_KEY = "CUSTOMER_DISPLAY_SERVER_PORT_KEY";
    /**
     * Fallback passed to Settings.getInt in getServerPort.
     */
    private static final int SERVER_DEFAULT_PORT = 45000;

    /**
     * Static, so every caller shares it. It stays null until setPresentationContext is given a
     * context, and isAvailable treats null as meaning there is no second screen.
     */
    private static Context sPresentationContext;

    @Column
    public boolean isEnabled;

    @Column
    public boolean enableTips;

    @Column
    public boolean enableSignature;

    @Column
    public boolean showNumberPad;

    @Column
    public String backgroundImageUrl;

    @Column
    public String slideImageUrl1;

    @Column
    public String slideImageUrl2;

    @Column
    public String slideImageUrl3;

    /**
     * executeSingle yields at most one row, so if several non-deleted rows exist only one is used.
     * With no rows it returns null, which every check below handles.
     */
    public static DBCustomerDisplay currentDisplay() {
        return new Select().from(DBCustomerDisplay.class)
                .where("isDeleted = 0")
                .executeSingle();
    }

    /**
     * True when the display is enabled and shown: on a second screen of this device, or on a
     * display device connected to this register.
     */
    public static boolean isAvailable() {
        DBCustomerDisplay display = currentDisplay();
        return display != null && display.isEnabled
                && (sPresentationContext != null || CustomerDisplayServer.getInstance().hasConnectedClients());
    }

    public static boolean canCaptureSignature() {
        // The record is read only after isAvailable is true, and isAvailable requires a non-null
        // record, so the second lookup is dereferenced directly.
        return isAvailable() && currentDisplay().enableSignature;
    }

    public static boolean canPromptForTips() {
        return isAvailable() && currentDisplay().enableTips;
    }

    public static boolean showNumberPad() {
        // Unlike the tip and signature checks, this one does not require the display to be enabled
        // or connected.
        DBCustomerDisplay display = currentDisplay();
        return display != null && display.showNumberPad;
    }

    public static void setPresentationContext(Context context) {
        sPresentationContext = context;
    }

    public static String getServerIPAddress() {
        return Settings.getString(SERVER_IP_ADDRESS_KEY);
    }

    public static void setServerIPAddress(String address) {
        Settings.commitString(SERVER_IP_ADDRESS_KEY, address);
    }

    public static int getServerPort() {
        return Settings.getInt(SERVER_PORT_KEY, SERVER_DEFAULT_PORT);
    }
}
