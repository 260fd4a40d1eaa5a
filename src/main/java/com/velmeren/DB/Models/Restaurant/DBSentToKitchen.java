/*
 * Records each time an order item is sent to the kitchen as its own row, linked by the item's
 * server and mobile ids. Lookups match only on the mobile id and return the newest row first, so
 * one row is enough to count the item as sent. Deleting the rows for items also clears each item's
 * sent flag. The nested enum holds when sending happens, read from and written to Settings, with
 * full-service restaurants fixed to the charge-button moment.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

@Table(name = "DBSentToKitchen", id = "_id")
public class DBSentToKitchen extends SyncableEntity {

    /**
     * Settings key under which the chosen action id is stored.
     */
    private static final String TIME_TO_SEND_TO_KITCHEN_ACTION = "TIME_TO_SEND_TO_KITCHEN_ACTION";

    public enum TimeToSendAction {
        AfterChargeButton(1),
        AfterPayment(2);

        private final int mActionId;

        TimeToSendAction(int actionId) {
            mActionId = actionId;
        }

        public int getActionId() {
            return mActionId;
        }

        /**
         * A null or unknown id, for example 3, falls back to AfterChargeButton.
         */
        public static TimeToSendAction fromId(Integer actionId) {
            for (TimeToSendAction action : values()) {
                if (actionId != null && actionId.equals(action.getActionId())) {
                    return action;
                }
            }
            return AfterChargeButton;
        }

        /**
         * Returns a localized label instead of the constant name.
         */
        @Override
        public String toString() {
            switch (this) {
                case AfterPayment:
                    return LocalizationManager.getString(R.string.time_to_send_to_kitchen_after_payment_action);
                case AfterChargeButton:
                default:
                    return LocalizationManager.getString(R.string.time_to_send_to_kitchen_after_charge_button_action);
            }
        }
    }

    @Column public Integer itemId;
    @Column public Long itemMobileId;

    public static void createForOrderItem(DBOrderItem item) {
        DBSentToKitchen entity = new DBSentToKitchen();
        entity.setItem(item);
        entity.saveWithoutRelations();
    }

    private void setItem(DBOrderItem item) {
        this.itemId = item.id;
        this.itemMobileId = item.mobileId;
    }

    /**
     * Matches on itemMobileId only, ordered by _id descending so the latest record comes first.
     */
    public static List<DBSentToKitchen> findForOrderItem(DBOrderItem item) {
        return new Select()
                .from(DBSentToKitchen.class)
                .where("itemMobileId = ?", item.mobileId)
                .orderBy("_id DESC")
                .execute();
    }

    public static DBSentToKitchen findMostRecentForOrderItem(DBOrderItem item) {
        List<DBSentToKitchen> records = findForOrderItem(item);
        // Index 0 is the newest record because of the descending order in findForOrderItem.
        return records != null && records.size() > 0 ? records.get(0) : null;
    }

    public static boolean isItemSentToKitchen(DBOrderItem item) {
        return findMostRecentForOrderItem(item) != null;
    }

    /**
     * Items without records are skipped and keep their sent flag; for the others every record is
     * deleted before the flag is cleared.
     */
    public static void deleteForItems(List<DBOrderItem> items) {
        for (DBOrderItem item : items) {
            List<DBSentToKitchen> records = findForOrderItem(item);
            if (records == null || records.size() == 0) {
                continue;
            }

            for (DBSentToKitchen record : records) {
                record.deleteWithRelations();
            }

            item.setSentToKitchen(false);
        }
    }

    /**
     * A full-service restaurant always gets AfterChargeButton, whatever is stored; otherwise the
     * stored id is read, defaulting to 1, which maps to AfterChargeButton.
     */
    public static TimeToSendAction getTimeToSendAction() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany != null && currentCompany.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
            return TimeToSendAction.AfterChargeButton;
        }

        return TimeToSendAction.fromId(Settings.getInt(TIME_TO_SEND_TO_KITCHEN_ACTION, TimeToSendAction.AfterChargeButton.getActionId()));
    }

    public static void setTimeToSendAction(TimeToSendAction action) {
        Settings.putInt(TIME_TO_SEND_TO_KITCHEN_ACTION, action.getActionId());
    }
}
