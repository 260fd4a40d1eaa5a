/*
 * Holds the register-side kitchen display settings in two places. A per-company database row holds
 * the enabled flag and the background image. App-wide values such as server port, known server IP
 * addresses, per-address server names, item grouping, live updates and queue position live in
 * Settings. BumpBarCommand turns Android key codes from a bump bar into commands, and binds Bump
 * and Recall to different keys depending on Settings.isProduction. isActive combines these: it
 * requires the company's row to be enabled, KitchenDisplayServer to be running, and either a
 * connected device or a saved DBKitchenDisplayDevice.
 */
package com.velmeren.DB.Models;

import android.view.KeyEvent;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashSet;
import java.util.Set;

@Table(name = "DBKitchenDisplay", id = "_id")
public class DBKitchenDisplay extends SyncableEntity {

    private static final String SERVER_IP_ADDRESS_KEY = "KITCHEN_DISPLAY_SETTINGS_SERVER_IP_ADDRESS_KEY";
    private static final String SERVER_PORT_KEY = "KITCHEN_DISPLAY_SERVER_PORT_KEY";
    private static final String SERVER_NAME_KEY = "SERVER_NAME_KEY";
    private static final int SERVER_DEFAULT_PORT = 46000;
    public static final String SERVER_DEFAULT_NAME = "Unknown register";
    private static final String ITEM_GROUPING_KEY = "ITEM_GROUPING_KEY";
    private static final String LIVE_UPDATES_KEY = "LIVE_UPDATES_KEY";
    private static final String QUEUE_POSITION_KEY = "QUEUE_POSITION_KEY";

    @Column
    public boolean isEnabled = true;

    /**
     * The default is read from the session when the object is constructed, so a row created by
     * currentDisplay belongs to whichever company is current at that moment.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();

    @Column
    public String backgroundImageUrl;

    public enum BumpBarCommand {
        Unknown(0, '?'),
        /**
         * Key codes are fixed when the enum class initializes, so Settings.isProduction is read
         * once; later changes to it do not rebind Bump or Recall.
         */
        Bump(Settings.isProduction() ? KeyEvent.KEYCODE_CTRL_LEFT : KeyEvent.KEYCODE_DPAD_UP, 'u'), //^
        Recall(Settings.isProduction() ? KeyEvent.KEYCODE_NUMPAD_SUBTRACT : KeyEvent.KEYCODE_DEL, '-'), //Backspace
        Scroll(KeyEvent.KEYCODE_DPAD_DOWN, 'd'), //v
        Mode(KeyEvent.KEYCODE_DPAD_LEFT, 'l'), //<
        Home(KeyEvent.KEYCODE_DPAD_RIGHT, 'r'), //>
        Summary(KeyEvent.KEYCODE_SPACE, ' '), // space bar
        Zero(KeyEvent.KEYCODE_0, '0'),
        One(KeyEvent.KEYCODE_1, '1'),
        Two(KeyEvent.KEYCODE_2, '2'),
        Three(KeyEvent.KEYCODE_3, '3'),
        Four(KeyEvent.KEYCODE_4, '4'),
        Five(KeyEvent.KEYCODE_5, '5'),
        Six(KeyEvent.KEYCODE_6, '6'),
        Seven(KeyEvent.KEYCODE_7, '7'),
        Eight(KeyEvent.KEYCODE_8, '8'),
        Nine(KeyEvent.KEYCODE_9, '9'),
        Enter(KeyEvent.KEYCODE_ENTER, '\n');

        public int getCommandKeyCode() {
            return commandKeyCode;
        }

        public char getCommandSymbol() {
            return commandSymbol;
        }

        private int commandKeyCode;
        private char commandSymbol;

        BumpBarCommand(int code, char symbol) {
            commandKeyCode = code;
            commandSymbol = symbol;
        }

        /**
         * True only for Zero through Nine, because KEYCODE_0 to KEYCODE_9 are consecutive Android
         * key codes.
         */
        public boolean isNumeric() {
            return commandKeyCode >= KeyEvent.KEYCODE_0 && commandKeyCode <= KeyEvent.KEYCODE_9;
        }

        /**
         * Code 0 is KEYCODE_UNKNOWN and is also Unknown's own code, so it returns early; any other
         * unmatched code also gives Unknown.
         */
        public static BumpBarCommand fromCode(int code) {
            if (code == 0) {
                return BumpBarCommand.Unknown;
            }
            for (BumpBarCommand command : BumpBarCommand.values()) {
                if (command.getCommandKeyCode() == code) {
                    return command;
                }
            }
            return BumpBarCommand.Unknown;
        }

        /**
         * Uses the same lookup as fromCode but reads the event's key code; for example,
         * KEYCODE_SPACE maps to Summary.
         */
        public static BumpBarCommand fromKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                return BumpBarCommand.Unknown;
            }
            for (BumpBarCommand command : BumpBarCommand.values()) {
                if (command.getCommandKeyCode() == event.getKeyCode()) {
                    return command;
                }
            }
            return BumpBarCommand.Unknown;
        }
    }

    public enum DisplayQueue {
        TopQueue(0, R.string.kitchen_device_layout_top_queue),
        BottomQueue(1, R.string.kitchen_device_layout_bottom_queue);

        private final int id;
        private int description;

        DisplayQueue(int id, int description) {
            this.id = id;
            this.description = description;
        }

        /**
         * Unrecognized ids fall back to TopQueue.
         */
        private static DisplayQueue withId(int id) {
            for (DisplayQueue item : values()) {
                if (item.id == id) {
                    return item;
                }
            }
            return TopQueue;
        }

        @Override
        public String toString() {
            // description holds a string resource id and is resolved on each call, so the label
            // follows the current localization.
            return LocalizationManager.getString(description);
        }
    }

    /**
     * Returns the enabled, non-deleted row for the session's company. When there is none, it
     * creates and saves a fresh enabled row whose company id comes from the field initializer.
     * Callers therefore never receive null.
     */
    public static DBKitchenDisplay currentDisplay() {
        int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
        DBKitchenDisplay kitchenDisplay = new Select()
                .from(DBKitchenDisplay.class)
                .where("isEnabled = 1")
                .and("isDeleted = 0")
                .and("companyId == ?", currentCompanyId)
                .executeSingle();
        if (kitchenDisplay == null) {
            kitchenDisplay = new DBKitchenDisplay();
            kitchenDisplay.saveWithoutRelations();
        }
        return kitchenDisplay;
    }

    public static int getServerPort() {
        // Falls back to port 46000 when no port is stored.
        return Settings.getInt(SERVER_PORT_KEY, SERVER_DEFAULT_PORT);
    }

    public static Set<String> getServerIPAddresses() {
        // Passes an empty set as the default for when no addresses have been saved.
        return Settings.getStringSet(SERVER_IP_ADDRESS_KEY, new HashSet<String>());
    }

    public static void setServerIPAddresses(Set<String> value) {
        Settings.commitStringSet(SERVER_IP_ADDRESS_KEY, value);
    }

    public static String getServerName(String ipAddress) {
        // Each name is stored under its own key, built as SERVER_NAME_KEY, then "_", then the IP
        // address.
        String deviceName = Settings.getString(SERVER_NAME_KEY + "_" + ipAddress);
        deviceName = deviceName != null ? deviceName : SERVER_DEFAULT_NAME;
        // Only the text before the first underscore is returned, so a stored "Front_2" yields
        // "Front"; the default name has no underscore and comes back whole.
        return deviceName.split("_")[0];
    }

    public static void setServerName(String ipAddress, String name) {
        // Saving the default name is skipped, so any custom name already stored for that address
        // is kept; name must be non-null.
        if (name.equals(SERVER_DEFAULT_NAME)) {
            return;
        }
        Settings.commitString(SERVER_NAME_KEY + "_" + ipAddress, name);
    }

    public static boolean isItemGroupingEnabled() {
        // Grouping counts as enabled when it has never been set.
        return Settings.getBool(ITEM_GROUPING_KEY, true);
    }

    public static void setItemGroupingEnabled(boolean value) {
        Settings.putBool(ITEM_GROUPING_KEY, value);
    }

    public static boolean isLiveStreamingEnabled() {
        // Live updates count as disabled when they have never been set.
        return Settings.getBool(LIVE_UPDATES_KEY, false);
    }

    public static void setLiveStreamingEnabled(boolean value) {
        Settings.putBool(LIVE_UPDATES_KEY, value);
    }

    public static DisplayQueue getDisplayQueue() {
        return DisplayQueue.withId(Settings.getInt(QUEUE_POSITION_KEY, 0));
    }

    public static void setDisplayQueue(DisplayQueue displayQueue) {
        // Persists the enum's own id field, which withId in getDisplayQueue maps back to a
        // constant.
        Settings.putInt(QUEUE_POSITION_KEY, displayQueue.id);
    }

    public static boolean isActive() {
        // currentDisplay never returns null and may insert a row, so calling isActive can create
        // the company's display record.
        DBKitchenDisplay kitchenDisplay = DBKitchenDisplay.currentDisplay();
        KitchenDisplayServer instance = KitchenDisplayServer.getInstance();

        // Because of short-circuit evaluation, the saved-device query runs only when the row is
        // enabled, the server is running and no device is connected.
        return kitchenDisplay != null
                && kitchenDisplay.isEnabled
                && instance.isRunning()
                && (!instance.getConnectedDevices().isEmpty()
                || DBKitchenDisplayDevice.hasSavedDevices());
    }

}
