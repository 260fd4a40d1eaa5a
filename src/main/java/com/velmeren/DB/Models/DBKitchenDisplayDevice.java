/*
 * Persists one kitchen display device's configuration: name, location, IP address, grid size,
 * feature flags, font sizes, theme, sort order, layout mode and assigned categories. Enum-valued
 * settings are stored as integer ids and mapped back through each enum's withId, which falls back
 * to a default for unknown ids. Assigned categories are saved as a JSON array of category ids in
 * assignedCategoriesJSON. They are rebuilt into DBCategory objects on first access and then
 * cached. The IP address identifies a device in getDeviceWithAddress, hashCode and, together with
 * the superclass check, equals.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

@Table(name = "DBKitchenDisplayDevice", id = "_id")
public class DBKitchenDisplayDevice extends SyncableEntity {

    public static final String DEVICE_IDENTIFIER_KEY = "ipAddress";

    public static final int DEFAULT_ITEMS_FONT_SIZE = 19;
    public static final int DEFAULT_MODIFIERS_FONT_SIZE = 16;
    public static final int DEFAULT_SUMMARY_COUNT_FONT_SIZE = 64;
    public static final int DEFAULT_NUMBER_OF_ROWS = 1;
    public static final int DEFAULT_NUMBER_OF_COLUMNS = 3;

    /**
     * Resolved once when the class loads, so these default names use the localization that is
     * active at that time.
     */
    private static final String DEFAULT_DEVICE_NAME = LocalizationManager.getString(R.string.app_name_kitchen_display);
    private static final String DEFAULT_DEVICE_NAME_RETAIL = LocalizationManager.getString(R.string.app_name_kitchen_display_retail);

    @Column
    public boolean enabled = true;

    @Column
    public String name;
    @Column
    public String location;

    @Column
    public String ipAddress;

    @Column
    public int numberOfRows;

    @Column
    public int numberOfColumns;

    @Column
    public boolean itemsGrouping = false;

    @Column
    public boolean liveUpdatesEnabled = false;

    @Column
    public boolean bumpBarEnabled = false;

    @Column
    public boolean autoBumpVoidedOrders = false;

    @Column
    public boolean bumpOrdersOnSelection = false;

    @Column
    public boolean breakLongOrder = true;

    @Column
    public int layoutModeId = 0;

    @Column
    public Date modifiedDate;

    /**
     * Stored in minutes; getCompletionThresholdInSeconds converts the value to seconds.
     */
    @Column
    public int completionThreshold = 0;

    @Column
    public boolean colorCodingEnabled = true;

    @Column
    public boolean showSummaryView = true;

    @Column
    public boolean useSkuCountForSummary = false;

    @Column
    public int itemsFontSize = DEFAULT_ITEMS_FONT_SIZE;

    @Column
    public int modifiersFontSize = DEFAULT_MODIFIERS_FONT_SIZE;

    @Column
    public int summaryCountFontSize = DEFAULT_SUMMARY_COUNT_FONT_SIZE;

    @Column
    public int themeId = 0;

    @Column
    public int sortOptionId = 0;

    /**
     * JSON array text of category ids, such as "[3,7]"; null means that no categories are
     * assigned.
     */
    @Column
    public String assignedCategoriesJSON;

    /**
     * In-memory cache of DBCategory objects rebuilt from assignedCategoriesJSON; it is not a
     * column and stays null until getCategories or setCategories sets it.
     */
    private List<DBCategory> mCategories;

    public enum SortOption {
        Time(0, R.string.kitchen_device_sort_options_time),
        Category(1, R.string.kitchen_device_sort_options_category),
        Name(2, R.string.kitchen_device_sort_options_name);

        private final int id;
        private final int name;

        SortOption(int id, int name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Unrecognized ids fall back to Time.
         */
        private static SortOption withId(int id) {
            for (SortOption item : values()) {
                if (item.id == id) {
                    return item;
                }
            }
            return Time;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(name);
        }
    }

    public enum Theme {
        Dark(0, R.string.kitchen_device_theme_dark, R.style.ICTheme_KitchenDisplay_Dark),
        Light(1, R.string.kitchen_device_theme_light, R.style.ICTheme_KitchenDisplay_Light);

        private final int id;
        private final int name;
        private final int style;

        Theme(int id, int name, int style) {
            this.id = id;
            this.name = name;
            this.style = style;
        }

        private static Theme withId(int id) {
            // Any id other than 0 maps to Light, so 5 gives Light; the other enums instead fall
            // back to their first constant.
            return id == 0 ? Dark : Light;
        }

        public int getStyleId() {
            return style;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(name);
        }
    }

    public enum LayoutMode {
        GridView(0, R.string.kitchen_device_layout_mode_grid),
        SplitScreen(1, R.string.kitchen_device_layout_mode_split_screen);

        private final int id;
        private final int description;

        LayoutMode(int id, int description) {
            this.id = id;
            this.description = description;
        }

        private static LayoutMode withId(int id) {
            for (LayoutMode item : values()) {
                if (item.id == id) {
                    return item;
                }
            }
            // Unrecognized ids fall back to GridView.
            return GridView;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(description);
        }
    }

    public DBKitchenDisplayDevice() {
    }

    public DBKitchenDisplayDevice(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public SortOption getSortOption() {
        return SortOption.withId(this.sortOptionId);
    }

    public void setSortOption(SortOption option) {
        this.sortOptionId = option.id;
    }

    public Theme getTheme() {
        return Theme.withId(this.themeId);
    }

    public void setTheme(Theme theme) {
        this.themeId = theme.id;
    }

    public DBKitchenDisplayDevice.LayoutMode getLayoutMode() {
        return DBKitchenDisplayDevice.LayoutMode.withId(this.layoutModeId);
    }

    public void setLayoutMode(LayoutMode layoutMode) {
        this.layoutModeId = layoutMode.id;
    }

    /**
     * Takes the first row with no filter on deleted or enabled. When the table is empty, it
     * creates and saves a row keyed to this device's own IP address from NetworkHelper.
     */
    public static DBKitchenDisplayDevice currentDisplayDevice() {
        DBKitchenDisplayDevice kitchenDisplayDevice = new Select()
                .from(DBKitchenDisplayDevice.class)
                .executeSingle();
        if (kitchenDisplayDevice == null) {
            kitchenDisplayDevice = new DBKitchenDisplayDevice(NetworkHelper.getIPAddress(true));
            kitchenDisplayDevice.saveWithoutRelations();
        }
        return kitchenDisplayDevice;
    }

    public int getCompletionThresholdInSeconds() {
        // For example, a threshold of 5 minutes gives 300 seconds, and the default of 0 gives 0.
        return completionThreshold * 60;
    }

    public static DBKitchenDisplayDevice getDeviceWithAddress(String address) {
        return new Select()
                .from(DBKitchenDisplayDevice.class)
                .where("ipAddress = ?", address)
                .executeSingle();
    }

    public static boolean hasSavedDevices() {
        return new Select()
                .from(DBKitchenDisplayDevice.class)
                .where("isDeleted = 0 AND enabled = 1 AND ipAddress is not null")
                .exists();
    }

    public String getName() {
        // A non-empty stored name always wins; otherwise the default name depends on whether the
        // current business type is a food business.
        if (!TextUtils.isEmpty(this.name)) return this.name;

        String defaultDeviceName = DBCompany.getCurrentBusinessType().isFoodBusiness() ?
                DEFAULT_DEVICE_NAME : DEFAULT_DEVICE_NAME_RETAIL;

        String displayName;

        try {
            // Appends the text after the last dot, so an address ending in ".42" gives the default
            // name plus " 42"; with no dot, lastIndexOf returns -1 and the whole address is
            // appended. A null ipAddress throws, and the catch then numbers the name as the count
            // of all rows, deleted ones included, plus one.
            displayName = defaultDeviceName + " " + this.ipAddress.substring(this.ipAddress.lastIndexOf(".") + 1);
        } catch (Exception x) {
            displayName = defaultDeviceName + " " + (new Select().from(DBKitchenDisplayDevice.class).count() + 1);
        }

        return displayName;
    }

    public String getExtendedName() {
        // Uses the localized "unknown" label, lowercased, when no address is set.
        String ipAddress = TextUtils.isEmpty(this.ipAddress) ?
                LocalizationManager.getString(R.string.app_general_unknown).toLowerCase() : this.ipAddress;
        return String.format("%s @ %s", this.getName(), ipAddress);
    }

    public int getNumberOfColumns() {
        // Zero or negative stored values, including the column default of 0, fall back to 3
        // columns; getNumberOfRows likewise falls back to 1 row.
        return (this.numberOfColumns <= 0) ? DEFAULT_NUMBER_OF_COLUMNS:this.numberOfColumns;
    }

    public int getNumberOfRows() {
        return (this.numberOfRows <= 0) ? DEFAULT_NUMBER_OF_ROWS:this.numberOfRows;
    }

    public List<DBCategory> getCategories() {
        // Restores from JSON lazily. restoreSavedCategories returns null for empty or unreadable
        // data, so the restore is attempted again on every call until categories exist.
        if (mCategories == null) {
            mCategories = restoreSavedCategories();
        }
        return mCategories;
    }

    public void setCategories(List<DBCategory> categories) {
        mCategories = categories;
        // Updates both the cache and the JSON column so that they agree; the row still has to be
        // saved for the change to reach the database.
        storeAssignedCategories(categories);
    }

    private List<DBCategory> restoreSavedCategories() {
        // Returns null rather than an empty list when nothing is stored, the JSON is malformed, or
        // none of the ids matches an existing category.
        if (this.assignedCategoriesJSON == null) return null;

        JSONArray ids;
        try {
            ids = new JSONArray(this.assignedCategoriesJSON);
        } catch (JSONException x) {
            return null;
        }

        List<DBCategory> categories = new ArrayList<>();

        for (int i = 0; i < ids.length(); i++) {
            // Entries that cannot be read as an int give -1 and are skipped.
            int id = ids.optInt(i, -1);
            if (id == -1) continue;

            // Runs one query per id; ids of categories that no longer exist are dropped without
            // error.
            DBCategory category = new Select()
                    .from(DBCategory.class)
                    .where("id = ?", id)
                    .executeSingle();
            if (category != null) categories.add(category);
        }

        return categories.isEmpty() ? null : categories;
    }

    private void storeAssignedCategories(List<DBCategory> categories) {
        // A null or empty list clears the column, which matches restoreSavedCategories returning
        // null when there are no categories.
        if (categories == null || categories.isEmpty()) {
            this.assignedCategoriesJSON = null;
            return;
        }

        JSONArray ids = new JSONArray();

        for (DBCategory category : categories) {
            // Ids are written in list order, so restoring yields the categories in the same order,
            // minus any that were deleted.
            ids.put(category.id);
        }

        this.assignedCategoriesJSON = ids.toString();
    }

    public void setIpAddress(String ipAddress) {
        // Ignores empty and unchanged addresses, so this setter can never clear an address that is
        // already set.
        if (TextUtils.isEmpty(ipAddress) || ipAddress.equals(this.ipAddress)) return;

        this.ipAddress = ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DBKitchenDisplayDevice) {
            // Two devices are also equal when their non-null ipAddresses match;
            // hashCode uses the ipAddress when one is set.
            return super.equals(o) || (ipAddress != null && ipAddress.equals(((DBKitchenDisplayDevice)o).ipAddress));
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return ipAddress != null ? ipAddress.hashCode() : super.hashCode();
    }

    @Override
    public String toString() {
        // Appends the location after " - " only when it is set; for example, name "Grill" with
        // location "Back" ends in ":Grill - Back(" followed by the address and ")".
        return String.format("%s:%s%s(%s)", super.toString(), getName(), TextUtils.isEmpty(this.location) ? "":" - " + this.location, ipAddress);
    }
}
