package com.velmeren.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.google.common.io.Files;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingInfo;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCartRestriction;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCashRegisterShare;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBConfiguration;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerHoldOnTicket;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBLookBook;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBManufacturer;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBMessage;
import com.velmeren.DB.Models.DBMessageComment;
import com.velmeren.DB.Models.DBMessageStoreMap;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDeliveryInfo;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentMethod;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPaymentStatus;
import com.velmeren.DB.Models.DBPersonTitle;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBVideo;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuModifierSetMap;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Manages the per-company ActiveAndroid database: which file a company uses, connecting and
 * disconnecting, backups, and small schema and data upgrades. The file for a company is picked by
 * its id plus a per-company counter, so moving to a new file just means changing the counter.
 */
public class DBManager extends ActivityManagerBase {
    /**
     * Id of the company whose database is currently open, or null when none is open.
     * disconnectFromDB() resets it to null.
     */
    private static Integer sConnectedCompanyId;

    /**
     * Requests an empty database for the company without touching the current file. Raising the
     * counter changes the name returned by getDatabaseNameForCompanyId(), so the next init opens a
     * new file. For example, v3 becomes v4. This method deletes nothing, and the old file stays on
     * disk under its old name.
     */
    public static void createNewDbOnNextDbInitForCompanyId(int companyId) {
        LogManager.log("+++++++++++ DATABASE RESET for CID %d requested! +++++++++++", companyId);
        DeviceManager.recordAnalyticsEvent("db_reset");
        // This must run before the next database init. A connection that is already open keeps
        // using the old file until it is reopened.
        setDbFileCounterForCompanyId(companyId, getDbFileCounterForCompanyId(companyId) + 1);
    }

    /**
     * Copies the company's current database file to its backup path. It uses the counter as it is
     * now, so it should run before the counter is raised if the old file is the one to keep.
     */
    private static void backupCompanyDB(int companyId) {
        // Company id 0 is never backed up.
        if (companyId == 0) {
            return;
        }
        LogManager.log("Backing up DB for CID: %d...", companyId);
        String dbName = getDatabaseNameForCompanyId(companyId);
        File dbFile = getApplicationContext().getDatabasePath(dbName);
        String backupDbPath = getBackupDBPathForCompany(companyId);
        File backupFile = new File(backupDbPath);
        // The copy result is not checked here. A failed copy only shows up in the log written by
        // copyFile().
        copyFile(dbFile, backupFile);
    }

    /**
     * Returns true only when the whole copy finished. An IOException is logged and turned into
     * false rather than thrown. A missing source file ends up on this path too.
     */
    private static boolean copyFile(File src, File dst) {
        try {
            Files.copy(src, dst);
            return true;
        } catch (IOException e) {
            LogManager.log("Failed to copy DB file at %s to %s, error: %s", src, dst, e.getMessage());
        }
        return false;
    }

    /**
     * Builds the file name from the company id and its current counter. For example, company 42
     * with counter 3 gives "iConnect_42_v3.db". Locale.US keeps the digits in ASCII whatever the
     * device locale is, so the same company always maps to the same file.
     */
    private static String getDatabaseNameForCompanyId(int companyId) {
        return String.format(Locale.US, "iConnect_%d_v%d.db", companyId, getDbFileCounterForCompanyId(companyId));
    }

    /**
     * Disposes ActiveAndroid only if its cache was initialized, so calling this twice, or before
     * any connect, is harmless. The company id is cleared either way.
     */
    private static void disconnectFromDB() {
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
        sConnectedCompanyId = null;
    }

    /**
     * Builds the ActiveAndroid configuration for the given file name. Only the model classes
     * listed here get a table, so a new model must be added to this list or it cannot be stored.
     */
    private static Configuration configurationFromContextWithDBName(Context context, String dbName) {
        Configuration.Builder builder = new Configuration.Builder(context)
                .setDatabaseName(dbName);

        builder.addModelClasses(
                DBTableVersion.class,
                DBPersonTitle.class,
                DBGiftCard.class,
                DBLoyaltyProgram.class,
                DBOrderTax.class,
                DBManufacturer.class,
                DBKitProductItem.class,
                DBProductAttributes.class,
                DBDiscount.class,
                DBProductService.class,
                DBRelatedProduct.class,
                DBCashRegisterShare.class,
                DBTaxCategory.class,
                DBCurrencyDenomination.class,
                DBTimeClockSettings.class,
                DBTimeClock.class,
                DBTimeClockDepartment.class,
                DBCustomer.class,
                DBStateProvince.class,
                DBCashRegister.class,
                DBEmployeeService.class,
                DBOrderItem.class,
                DBTip.class,
                DBMessage.class,
                DBCompany.class,
                DBVideo.class,
                DBCustomerNoteType.class,
                DBCountry.class,
                DBTax.class,
                DBCustomerHoldOnTicket.class,
                DBMessageStoreMap.class,
                DBCategory.class,
                DBProductAttributesMap.class,
                DBEmployeeSchedule.class,
                DBDiscountAppliedToProductService.class,
                DBPaymentMethod.class,
                DBOrder.class,
                DBCustomerNote.class,
                DBAccessPermissionRulesMaps.class,
                DBDrawerEntry.class,
                DBMessageComment.class,
                DBAccessPermissionRules.class,
                DBOrderEmailReceipt.class,
                DBConfiguration.class,
                DBPayment.class,
                DBPaymentStatus.class,
                DBPinPadDevice.class,
                DBDiscountAppliedToCategories.class,
                DBOrderDiscount.class,
                DBMembershipInfo.class,
                DBCurrency.class,
                DBLookBook.class,
                DBGroup.class,
                DBCompanyHour.class,
                DBOrderSmsReceipt.class,
                DBEmployee.class,
                DBBooking.class,
                DBBookingGroups.class,
                DBBookingHeader.class,
                DBBookingResources.class,
                DBBookingRetentionType.class,
                DBSelfCheckout.class,
                DBWalkIn.class,
                DBWalkInCustomer.class,
                DBBookingGroupEmployeeMap.class,
                DBCustomerDisplay.class,
                DBKitchenDisplay.class,
                DBKitchenDisplayDevice.class,
                DBKioskDevice.class,
                DBCashMachineTransaction.class,
                DBRegisterTask.class,
                DBAccountPayment.class,
                DBLevelUpPayment.class,
                DBPartner.class,
                DBQuestionnaireQuestion.class,
                DBQuestionnaireQuestionAnswer.class,
                DBQuestionnaireAnswer.class,
                DBRestaurantRoom.class,
                DBRestaurantSection.class,
                DBRestaurantObject.class,
                DBCustomPaymentMethod.class,
                DBOrderType.class,
                DBMenu.class,
                DBMenuProduct.class,
                DBMenuRelatedProduct.class,
                DBMenuModifier.class,
                DBMenuModifierSet.class,
                DBMenuModifierSetMap.class,
                DBMenuModifierProductMap.class,
                DBMenuModifierCategoryMap.class,
                DBProductTaxCategoryMap.class,
                DBOrderItemMenuModifier.class,
                DBMenuModifierOption.class,
                DBDeviceOperation.class,
                DBAdvertisements.class,
                DBAdvertisementCategoryMap.class,
                DBBookingInfo.class,
                DBVoidReason.class,
                DBVoidReport.class,
                DBSentToKitchen.class,
                DBMenuModifierItemMap.class,
                DBEntityLock.class,
                DBCreditLoanProgram.class,
                DBCreditCardToken.class,
                DBOrderPackageItem.class,
                DBFormFieldSettings.class,
                DBTipSettings.class,
                DBProductionItem.class,
                DBProductionItemProductMap.class,
                DBProductionItemModifierMap.class,
                DBKitchenProductionItem.class,
                DBKitchenOrderItem.class,
                DBCartRestriction.class,
                DBExternalMapping.class,
                DBReceiptDesignerSettings.class,
                DBCustomerType.class,
                DBCustomerSale.class,
                DBMembershipActivation.class,
                DBOrderDeliveryInfo.class,
                DBIngredient.class,
                DBMenuModifierIngredientMap.class,
                DBDiscountTimeRange.class,
                DBPaymentSettings.class,
                DBEmployeeGoal.class,
                DBEmployeeLocationsMap.class,
                DBBookingAddon.class,
                DBBookingStatusAttributes.class,
                DBMealMenu.class,
                DBConversation.class,
                DBConversationMessage.class,
                DBConversationMessageMedia.class,
                DBAuditLog.class,
                DBMessageTemplates.class,
                DBSignedWaiver.class,
                DBWaiver.class,
                DBWaiverTerms.class,
                DBReturnDisposition.class,
                DBReturnReason.class,
                DBRefundDetails.class);

        // Custom serializers let Date and JSONObject fields be stored in columns. Models that use
        // those types need these serializers to be registered.
        builder.addTypeSerializer(DateTypeSerializer.class);
        builder.addTypeSerializer(JSONObjectTypeSerializer.class);

        return builder.create();
    }

    /**
     * Rewrites a substring in one column for every row that matches. valueMask is appended to the
     * format string, so its %s receives oldValue, and any literal % in it must be written as %%.
     * For example, a mask of "'%%%s%%'" with oldValue "a" gives WHERE col LIKE '%a%'. The values
     * are placed inside the SQL text as they are.
     */
    private static void migrateColumnValue(SQLiteDatabase db, String tableName, String column,
                                           String oldValue, String newValue, String valueMask) {
        String sql = null;
        // A failure is logged together with the built query and then swallowed, so the upgrade
        // carries on without this change.
        try {
            //noinspection UnusedAssignment
            sql = String.format("UPDATE %s SET %s = %s",
                    tableName,
                    column,
                    String.format("REPLACE(%s, '%s', '%s') WHERE %s LIKE " + valueMask, column, oldValue, newValue, column, oldValue));
            db.execSQL(sql);
        } catch (Exception ex) {
            LogManager.log(ex, String.format("Failed to migrate %s values of %s to DB version 288! Update query: [%s]", column, tableName, sql));
        }
    }

    private static boolean columnExistsInDB(SQLiteDatabase db, Class<? extends Model> tableEntity, String columnName) {
        boolean result = false;
        Cursor tableInfo = db.rawQuery(String.format("PRAGMA table_info('%s')", tableEntity.getSimpleName()), null);
        int columnNameIndex = tableInfo.getColumnIndex("name");
        // Stops at the first name that matches exactly. The comparison is case-sensitive, although
        // SQLite itself treats column names without regard to case.
        while (tableInfo.moveToNext()) {
            if (tableInfo.getString(columnNameIndex).equals(columnName)) {
                result = true;
                break;
            } else {
                result = false;
            }
        }
        tableInfo.close();
        return result;
    }

    /**
     * Safe to run on every upgrade because an existing column is left alone. columnTypeName is
     * pasted in as raw SQL, so it may carry a DEFAULT clause. Without one, existing rows get NULL
     * in the new column.
     */
    private static void addColumnToDBIfNotExist(SQLiteDatabase db, Class<? extends Model> tableEntity, String columnName, String columnTypeName) {
        if (columnExistsInDB(db, tableEntity, columnName)) {
            return;
        }

        // Table and column names are quoted, so the table must again be named after the model's
        // simple class name.
        String sql = String.format("ALTER TABLE '%s' ADD COLUMN '%s' %s", tableEntity.getSimpleName(), columnName, columnTypeName);
        db.execSQL(sql);
    }
}
