package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

@Table(name = "DBOrder", id="_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    @Column
    public double balance = 0;

    @Column
    public boolean isReturn;

    @Column
    public boolean isOnHold;

    public static class OrderTotal {

        public enum Type {
            SUBTOTAL,
            DISCOUNT,
            TAX,
            TIP,
            CDP,
            TOTAL
        }

        private OrderTotal.Type mType;

        private String mTitle;
        /**
         * A boxed value that stays null until setValue is called, and no setter exists for the
         * title. Formatting or toString(length) on a total that was never filled in depends on
         * those nulls.
         */
        private Double mValue;

        public OrderTotal(OrderTotal.Type type) {
            mType = type;
        }

        public Type getType() {
            return mType;
        }

        public String getTitle() {
            return mTitle;
        }

        public Double getValue() {
            return mValue;
        }

        public void setValue(double value) {
            mValue = value;
        }

        public String getFormattedValue() {
            return Money.formatCurrency(getValue());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", getTitle(), getFormattedValue());
        }

        public String toString(int length) {
            // A length of 0 means no fixed width, so the plain "title: value" form is used.
            if (length == 0) {
                return toString();
            } else {
                // Pads or truncates the title so the line is exactly length characters: title, one
                // space, formatted value. Example: length 20 with value "$12.50" (6 chars) gives
                // maxTitleLength 13, so the title is cut or space-padded to 13.
                String title = getTitle();
                int maxTitleLength = length - getFormattedValue().length() - 1;
                if (title.length() > maxTitleLength) {
                    // Truncation keeps maxTitleLength - 1 characters, and the loop below pads one
                    // space back. If the formatted value is length - 1 characters or longer,
                    // maxTitleLength - 1 is negative and substring throws.
                    title = getTitle().substring(0, maxTitleLength - 1);
                }
                while (title.length() < maxTitleLength) {
                    title += " ";
                }
                return String.format("%s %s", title, getFormattedValue());
            }
        }
    }

    public static class OrderInvalidException extends Exception {
        private Type mType;
        private Object mUserData;
        private String mErrorMessage;

        public OrderInvalidException(Type type) {
            // The default message is the type's localized text, taken when the exception is
            // created.
            this(type, type.toString(), null);
        }

        public OrderInvalidException(Type type, String message, Object userData) {
            super(message);
            setType(type);
            setUserData(userData);
            setErrorMessage(message);
        }

        public Type getType() {
            return mType;
        }

        protected void setType(Type type) {
            mType = type;
        }

        public Object getUserData() {
            return mUserData;
        }

        protected void setUserData(Object userData) {
            mUserData = userData;
        }

        @Override
        public String getMessage() {
            // An empty message falls back to the localized text of the type.
            if (TextUtils.isEmpty(mErrorMessage)) {
                return getType().toString();
            } else {
                return mErrorMessage;
            }
        }

        protected void setErrorMessage(String errorMessage) {
            this.mErrorMessage = errorMessage;
        }

        public String getAlertTitle() {
            return getType().getAlertTitle();
        }

        public enum Type {
            CompanyInfoMissing(R.string.company_info_missing),
            OrderTypeMissing(R.string.add_order_type),
            OrderTypeInfoMissing(R.string.add_order_type_info),
            InvalidOrderType(R.string.invalid_order_type_info),
            ShippingInfoMissing(R.string.verify_shipping_details),
            ShippingOptionMissing(R.string.select_shipping_option_for_items),
            ShippingOptionsAreMixed(R.string.shipping_option_mixing_error),
            SalesPersonMissing(R.string.salesperson_required_warning),
            CustomerMissing(R.string.customer_required_warning),
            CustomerIdMissing(R.string.customer_id_missing_warning),
            OutOfStockItems(R.string.negative_qoh_warning),
            CartIsEmpty(R.string.empty_order_warning),
            ItemDetailsOpened(R.string.item_details_warning),
            ItemsNeedAction(R.string.items_require_actions),
            TipsOnlyNotAllowed(R.string.empty_order_warning_tips_only),
            EbtRestrictions(R.string.ebt_restrictions_warning),
            RestrictionsApplied(R.string.restrictions_applied),
            AgeVerificationRequired(R.string.age_verification_required),
            GiftCardProviderMissing(R.string.gift_card_processing_disabled),
            GiftCardBalanceInvalid(R.string.gift_card_balance_invalid),
            GiftCardNotValidated(R.string.gift_card_not_validated),
            ConflictedShippingMethods(R.string.shipping_option_conflict_error),
            NoItemsForShippingMethod(R.string.shipping_option_no_items_for_method),
            DiscountValidation(R.string.discount_validation_error),
            WaiverRequired(R.string.waiver_not_signed),
            ReturnDetailsRequired(R.string.return_details_required),
            CustomerRequired(R.string.select_customer_for_item_requires_waiver);

            private int mTitleRes;

            Type(int titleRes) {
                mTitleRes = titleRes;
            }

            @Override
            public String toString() {
                // In service businesses the salesperson warning uses different wording. This check
                // happens on every toString call, so it follows the current business type.
                if (this == SalesPersonMissing
                        && DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service) {
                    return LocalizationManager.getString(R.string.salesperson_required_warning_service);
                }
                return LocalizationManager.getString(mTitleRes);
            }

            public String getAlertTitle() {
                // Groups the error types into three alert titles. Any type not listed, including
                // the gift card, shipping conflict and waiver types, falls back to the general
                // error title.
                switch (this) {
                    case OrderTypeMissing:
                    case OrderTypeInfoMissing:
                    case ShippingInfoMissing:
                    case ShippingOptionMissing:
                    case SalesPersonMissing:
                    case CustomerMissing:
                    case ItemsNeedAction:
                    case ReturnDetailsRequired: {
                        return LocalizationManager.getString(R.string.app_general_action_required);
                    }
                    case CartIsEmpty:
                    case OutOfStockItems:
                    case TipsOnlyNotAllowed:
                    case EbtRestrictions:
                    case RestrictionsApplied: {
                        return LocalizationManager.getString(R.string.app_general_validation_failed);
                    }
                    default: {
                        return LocalizationManager.getString(R.string.app_general_error);
                    }
                }
            }

            public boolean isActionRequired() {
                // Only a shipping method conflict is treated as not needing user action.
                return this != ConflictedShippingMethods;
            }
        }
    }

    /**
     * Source-only marker, so it is not available at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationParam {
    }

    public static class AgeVerificationInfo implements Serializable {
        /**
         * Upper bound for the age a restriction can demand.
         */
        public static final int MAX_AGE_RESTRICTION = 21;

        @Expose
        @SerializedName("verifiedAge")
        public Integer verifiedAge;

        @Expose
        @SerializedName("verifiedBy")
        public Integer verifiedBy;

        @Expose
        @SerializedName("documentHash")
        public String documentHash;

        public java.util.Date dateOfBirth;
        public java.util.Date documentExpDate;

        public static AgeVerificationInfo fromJson(String ageVerificationInfoStr) {
            // Returns null for empty input, for JSON without an "avi" object, and for any parse
            // failure. Failures are logged, not thrown.
            if (!TextUtils.isEmpty(ageVerificationInfoStr)) {
                try {
                    JSONObject avi = new JSONObject(ageVerificationInfoStr);
                    if (avi.has("avi")) {
                        return JsonParser.fromJson(avi.getJSONObject("avi"), AgeVerificationInfo.class);
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }

            return null;
        }

        public void setDriverLicense(AamvaDocumentDecoder.DriverLicense driverLicense) {
            // A null license clears all three fields, so stale document data is not kept.
            dateOfBirth = driverLicense != null ? driverLicense.dateOfBirth : null;
            documentExpDate = driverLicense != null ? driverLicense.expDate : null;
            documentHash = driverLicense != null ? driverLicense.getHash() : null;
        }
    }

    public static class OrderRegisterInfo {
        public String name;
        public String _id;

        public OrderRegisterInfo() {
        }

        public OrderRegisterInfo(String registerName) {
            name = registerName;
            // A register built from just a name uses that name as its id too, so it equals any
            // register whose _id is that name.
            _id = registerName;
        }

        public OrderRegisterInfo mapFromCursor(Cursor c) {
            // The cursor must hold the id in column 0 and the name in column 1.
            _id = c.getString(0);
            name = c.getString(1);
            return this;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            // An empty or null _id hashes to 0, the same as any _id whose own hash is 0.
            return (!TextUtils.isEmpty(_id)) ? _id.hashCode() : 0;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj instanceof OrderRegisterInfo) {
                // Equality compares only hash codes, so two infos count as equal when their _id
                // hashes match, and all infos with an empty or null _id count as equal to each
                // other.
                return this.hashCode() == obj.hashCode();
            } else {
                return super.equals(obj);
            }
        }
    }

    public enum OrderStatus {
        AllOrders(0, R.string.all_orders, R.string.ic_select_all, android.R.color.transparent),
        Complete(1, R.string.completed, R.string.ic_done_all, R.color.order_status_complete),
        Refunded(2, R.string.refunded, R.string.ic_replay, R.color.order_status_refunded),
        OnHold(3, R.string.on_hold, R.string.ic_pause_circle_outline, R.color.order_status_on_hold),
        Online(4, R.string.online, R.string.ic_language, R.color.order_status_online),
        WithBalance(5, R.string.with_balance, R.string.ic_flag, R.color.order_status_with_balance),
        Unfulfilled(6, R.string.unfulfilled_orders, R.string.ic_update, R.color.order_status_with_balance)
        ;

        public final int id;
        public final int titleResId;
        public final int iconResId;
        public final int iconColorResId;

        public static final int UNKNOWN_STATUS_ID = -1;

        OrderStatus(int id, int titleResId, int iconResId, int iconColorResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconColorResId = iconColorResId;
        }

        public static OrderStatus fromId(int id) {
            // UNKNOWN_STATUS_ID and any id with no matching status both give null, which callers
            // get when no default filter is set.
            if (id == UNKNOWN_STATUS_ID) {
                return null;
            }

            for (OrderStatus value : values()) {
                if (value.id == id) {
                    return value;
                }
            }
            return null;
        }

        public static OrderStatus getDefault() {
            // With no saved setting, this returns null rather than AllOrders.
            return fromId(Settings.getInt("DEFAULT_ORDER_STATUS_FILTER", UNKNOWN_STATUS_ID));
        }

        public static OrderStatus fromOrderCursor(Cursor cursor) {
            // getColumnIndex returns -1 for a missing column, so the query must select all eight
            // of these columns.
            final int orderId = cursor.getInt(cursor.getColumnIndex("id"));
            final long finalizedDate = cursor.getLong(cursor.getColumnIndex("finalizedDate"));
            final int isOnHold = cursor.getInt(cursor.getColumnIndex("isOnHold"));
            final int isReturn = cursor.getInt(cursor.getColumnIndex("isReturn"));
            final double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
            final int orderSourceId = cursor.getInt(cursor.getColumnIndex("orderSourceId"));
            final int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
            final int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));

            final boolean isOnLineOrder = DBOrder.isOnline(orderSourceId);
            final boolean isUnfulfilled = DBOrder.isUnfulfilled(shippingOptionId, shippingStatusId);

            // The branch order sets precedence. On hold wins over everything, and an order with no
            // id and no finalized date yet has no status. After that come refunded, online, with
            // balance, unfulfilled, then complete. This must stay in step with fromOrder.
            if (isOnHold == 1) {
                return OnHold;
            } else if (orderId <= 0 && finalizedDate <= 0) {
                return null;
            } else if (isReturn == 1) {
                return Refunded;
            } else if (isOnLineOrder) {
                return Online;
            } else if (balance > 0) {
                return WithBalance;
            } else if (isUnfulfilled) {
                return Unfulfilled;
            }

            return Complete;
        }

        public static OrderStatus fromOrder(DBOrder order) {
            // Mirrors fromOrderCursor for an in-memory order. Keep both precedence chains
            // identical so list filters and the order view agree.
            if (order.isOnHold()) {
                return OnHold;
            } else if (order.id == null && !order.isFinalized()) {
                return null;
            } else if (order.isReturn) {
                return Refunded;
            } else if (order.isOnline()) {
                return Online;
            } else if (order.balance > 0) {
                return WithBalance;
            } else if (order.isUnfulfilled()) {
                return Unfulfilled;
            }

            return Complete;
        }

        public static List<OrderStatus> getForCompany() {
            // Copied into an ArrayList because the list from Arrays.asList does not support
            // remove.
            List<OrderStatus> list = new ArrayList<>(Arrays.asList(values()));
            DBCompany company = DBCompany.currentCompany();

            // With no current company, both optional statuses are hidden.
            if (company == null || !company.payLaterEnabled) {
                list.remove(OrderStatus.WithBalance);
            }

            if (company == null || !company.isOrderProcessingEnabled()) {
                list.remove(OrderStatus.Unfulfilled);
            }

            return list;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }
}
