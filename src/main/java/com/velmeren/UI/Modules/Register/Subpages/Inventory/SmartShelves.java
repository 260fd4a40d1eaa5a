/*
 * Keeps the smart shelves display settings for the register inventory: the company's
 * showCategoryInSmartShelves flag, the grid or list view mode, the sort order and the grid item
 * size. The flag lives on the current company record and is saved to the database. View mode, sort
 * option and item size are stored as integer ids through Settings and mapped back to enum
 * constants by id lookups that fall back to a default for unknown ids. The item size is also
 * cached in memory after its first read.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SmartShelves {

    /**
     * The id, not the ordinal, is what gets stored, so ids must stay stable for saved choices to
     * map back to the same mode.
     */
    public enum ViewMode {
        Grid(0),
        List(1);

        private ViewMode(int id) {
            this.id = id;
        }
        private final int id;

        /**
         * Returns Grid for any id that matches no constant; for example, a stored 7 maps to Grid.
         */
        private static ViewMode withId(int id) {
            for (ViewMode mode : ViewMode.values()) {
                if (mode.id == id) {
                    return mode;
                }
            }
            return ViewMode.Grid;
        }
    }

    public enum SortOption {
        /**
         * Each orderBy is an SQL ORDER BY fragment. COLLATE NOCASE makes the name sorts ignore
         * case, and CreatedOn orders by id descending.
         */
        Alphabetically_ASC(0, R.string.empty, R.string.icon_sort_alpha_asc, "name COLLATE NOCASE ASC"),
        Alphabetically_DESC(1, R.string.empty, R.string.icon_sort_alpha_desc, "name COLLATE NOCASE DESC"),
        Price_ASC(2, R.string.inventory_sort_price, R.string.icon_sort_amount_asc, "price ASC"),
        Price_DESC(3, R.string.inventory_sort_price, R.string.icon_sort_amount_desc, "price DESC"),
        CreatedOn(4, R.string.inventory_sort_created_on, R.string.empty, "id DESC"),
        DisplayOrder_ASC(5, R.string.inventory_sort_display_order, R.string.empty, "displayOrder ASC");

        private SortOption(int id, int description, int icon, String orderBy) {
            this.id = id;
            this.description = description;
            this.icon = icon;
            this.orderBy = orderBy;
        }
        private final int id;
        private final int description;
        private final int icon;
        public final String orderBy;

        /**
         * Any unmatched id falls back to Alphabetically_ASC; for example, a stored 9 gives
         * ascending name order.
         */
        private static SortOption withId(int id) {
            for (SortOption option : SortOption.values()) {
                if (option.id == id) {
                    return option;
                }
            }
            return SortOption.Alphabetically_ASC;
        }

        /**
         * Joins the localized description and icon strings with one space and then trims, so a
         * blank part leaves no stray space at either end.
         */
        @Override
        public String toString() {
            return String.format("%s %s", LocalizationManager.getString(description), LocalizationManager.getString(icon)).trim();
        }
    }

    public enum GridItemSize {
        Small(R.string.setting_items_size_small, 0, R.dimen.inventory_item_size_small),
        Medium(R.string.setting_items_size_medium, 1, R.dimen.inventory_item_size_default),
        Large(R.string.setting_items_size_large, 2, R.dimen.inventory_item_size_large),
        ExtraLarge(R.string.setting_items_size_xlarge, 3, R.dimen.inventory_item_size_xlarge);

        private int mPrompt;
        private int mId;
        private int mSize;

        GridItemSize(int prompt, int id, int size) {
            mPrompt = prompt;
            mId = id;
            mSize = size;
        }

        /**
         * Builds a modifiable copy because the list from Arrays.asList is fixed-size and would
         * reject remove. Restaurant businesses are offered only Small and Medium.
         */
        public static List<GridItemSize> getAllAvailable() {
            ArrayList<GridItemSize> available = new ArrayList<>(Arrays.asList(GridItemSize.values()));
            if (DBCompany.getCurrentBusinessType().isRestaurant()) {
                available.remove(Large);
                available.remove(ExtraLarge);
            }
            return available;
        }

        /**
         * Unknown ids fall back to Medium; for example, 5 gives Medium.
         */
        public static GridItemSize fromId(int id) {
            for (GridItemSize item : values()) {
                if (item.getId() == id) {
                    return item;
                }
            }
            return Medium;
        }

        public int getId() {
            return mId;
        }

        /**
         * Returns a dimension resource id, not a pixel size.
         */
        public int getSize() {
            return mSize;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mPrompt);
        }
    }

    private static final String SMART_SHELVES_VIEW_MODE = "SMART_SHELVES_VIEW_MODE";
    private static final String SMART_SHELVES_SORT_OPTION = "SMART_SHELVES_SORT_OPTION";

    /**
     * Filled on the first getItemSize call on a tablet and replaced by setItemSize. Changes to the
     * stored setting made by other code are not picked up while this value is set.
     */
    private static GridItemSize sGridItemSizeCache;

    /**
     * Reports false when there is no current company.
     */
    public static boolean isEnabled() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.showCategoryInSmartShelves;
    }

    /**
     * Does nothing without a current company. Otherwise it updates the flag and saves the company
     * with saveWithoutRelations.
     */
    public static void setEnabled(boolean enabled) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        company.showCategoryInSmartShelves = enabled;
        company.saveWithoutRelations();
    }

    public static ViewMode getViewMode() {
        return ViewMode.withId(Settings.getInt(SMART_SHELVES_VIEW_MODE));
    }

    public static void setViewMode(ViewMode mode) {
        Settings.putInt(SMART_SHELVES_VIEW_MODE, mode.id);
    }

    public static SortOption getSortOption() {
        return SortOption.withId(Settings.getInt(SMART_SHELVES_SORT_OPTION));
    }

    public static void setSortOption(SortOption sortOption) {
        Settings.putInt(SMART_SHELVES_SORT_OPTION, sortOption.id);
    }

    /**
     * Non-tablets always get Medium whatever is stored, and the cache is neither read nor filled.
     * On a tablet the stored id is read once, with Medium's id 1 passed as the default.
     */
    public static GridItemSize getItemSize() {
        if (!ICDevice.isTablet()) {
            return GridItemSize.Medium;
        }

        if (sGridItemSizeCache == null) {
            sGridItemSizeCache = GridItemSize.fromId(Settings.getInt(Settings.APP_INVENTORY_ITEM_SIZE, GridItemSize.Medium.getId()));
        }

        return sGridItemSizeCache;
    }

    /**
     * Writes both the cache and Settings, so on a tablet the next getItemSize returns the new size
     * without rereading. On a non-tablet the value is stored, but getItemSize still returns
     * Medium.
     */
    public static void setItemSize(GridItemSize size) {
        sGridItemSizeCache = size;
        Settings.putInt(Settings.APP_INVENTORY_ITEM_SIZE, size.getId());
    }
}
