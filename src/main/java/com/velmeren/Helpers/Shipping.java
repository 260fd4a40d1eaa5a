/*
 * Defines the order fulfilment model. Type says how an order leaves the store, and Status lists
 * the steps an order moves through. DeliveryType and DeliveryProvider map stored integer ids to
 * localized labels, and Info holds recipient and address details. Type decides which Status values
 * apply, and Status.getNext and getPrevious walk that sequence for a given Type. Info is filled
 * from a customer record or from a JSON string that its toString produces using the shared key
 * constants. Labels come from string resources through LocalizationManager, and several results
 * depend on the current company returned by DBCompany.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Shipping {
    /**
     * The quoted 'T' and 'Z' are matched as literal characters, so SimpleDateFormat does not read
     * the trailing Z as a time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * These are the JSON field names read by Info's JSON constructor and written by Info.toString;
     * renaming one stops previously stored strings from being read back for that field.
     */
    public static final String DATE_KEY = "date";
    public static final String ADDRESS_KEY = "address1";
    public static final String ADDRESS2_KEY = "address2";
    public static final String CITY_KEY = "city";
    public static final String STATE_ID_KEY = "state";
    public static final String COUNTRY_ID_KEY = "country";
    public static final String ZIP_KEY = "zip";
    public static final String PHONE_KEY = "phone";
    public static final String EMAIL_KEY = "email";
    public static final String BUSINESS_NAME = "businessName";
    public static final String FIRST_NAME_KEY = "firstName";
    public static final String LAST_NAME_KEY = "lastName";
    public static final String COUNTRY_NAME_KEY = "countryName";
    public static final String STATE_NAME_KEY = "stateName";
    public static final String DELIVERY_TYPE_ID = "deliveryTypeId";
    public static final String ESTIMATED_TIME_SECONDS = "estimatedTimeSeconds";
    public static final String ESTIMATED_DISTANCE_METERS = "estimatedDistanceMeters";

    /**
     * Available order shipping/delivery types.
     */
    public enum Type {
        /**
         * RequireAtCheckout has id -1 and bit 0, so it matches no location bit, and isExcludedFrom
         * handles it separately. Every other type owns one distinct bit, so a location mask can
         * combine them; for example 0b0110 allows StorePickup and Ship.
         */
        RequireAtCheckout(-1, 0, R.string.shipping_option_require_at_checkout),
        None(0, 0b0001, R.string.shipping_option_in_store),
        StorePickup(1, 0b0010, R.string.shipping_option_store_pickup),
        Ship(2, 0b0100, R.string.shipping_option_ship),
        Deliver(3, 0b1000, R.string.shipping_option_deliver);

        /**
         * RequireAtCheckout is left out of this list. getForCompany copies the list before
         * removing entries, so this shared list keeps all four types.
         */
        public static List<Type> AVAILABLE_TYPES = new ArrayList<>(Arrays.asList(None, StorePickup, Ship, Deliver));

        public final int id;
        @StringRes
        private final int descriptionResource;

        private int bitValue;

        public int getBitValue() {
            return bitValue;
        }

        Type(int id, int bitValue, @StringRes int descriptionResource) {
            this.id = id;
            this.bitValue = bitValue;
            this.descriptionResource = descriptionResource;
        }

        /**
         * Never returns null: a null or unmatched id gives None. For example withId(-1) gives
         * RequireAtCheckout and withId(7) gives None. The null check comes first because the
         * comparison unboxes id.
         */
        public static Type withId(Integer id) {
            if (id == null) return None;
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return None;
        }

        /**
         * A null order type maps to None; otherwise the order type's own shipping option is
         * returned.
         */
        public static Type fromOrderType(DBOrderType orderType) {
            if (orderType == null) {
                return None;
            }

            return orderType.getShippingOption();
        }

        @Override
        public String toString() {
            // Returns localized display text, which changes with the locale, so persist id rather
            // than this string.
            return LocalizationManager.getString(descriptionResource);
        }

        /**
         * @return The list of shipping options available for the current company
         */
        public static List<Type> getForCompany() {
            // Works on a copy of AVAILABLE_TYPES. With no current company all four types are
            // returned. The company flags can remove only Deliver and Ship, so None and
            // StorePickup always remain.
            List<Type> types = new ArrayList<>(Type.AVAILABLE_TYPES);
            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return types;
            }

            if (!company.enableDelivery) {
                types.remove(Type.Deliver);
            }

            if (!company.enableShipping) {
                types.remove(Type.Ship);
            }

            return types;
        }

        /**
         * A mask of zero or less means the item has no location restriction. Example: Ship
         * (0b0100) with mask 0b0011 gives 0b0100 & 0b0011 = 0, so Ship is excluded; with mask
         * 0b0110 the AND is 0b0100, so it is not excluded.
         */
        public boolean isExcludedFrom(int locationMask) {
            return this != RequireAtCheckout && // should be available for all locations
                    locationMask > 0 && // item should be available at any location
                    (locationMask & getBitValue()) == 0;
        }

        public boolean isShippable() {
            // Only Ship and Deliver carry a destination address; updateForType clears address
            // fields for every other type.
            return this == Ship || this == Deliver;
        }

        /**
         * @return True if orders of this type can be marked with various processing statuses
         */
        public boolean isPreparable() {
            // None and RequireAtCheckout are not preparable, and for them getNext and getPrevious
            // always return ShippingNotRequired.
            return this == StorePickup || isShippable();
        }

        /**
         * @return The list of statuses that may be assigned to orders of current shipping type
         */
        public List<Status> getShippingStatuses() {
            // For preparable types the list starts at NotYetShipped and follows workflow order.
            // None and RequireAtCheckout get ShippingNotRequired only. PartiallyShipped, Canceled
            // and Undeliverable appear in no list.
            List<Status> statuses = new ArrayList<>();
            switch (this) {
                case None:
                case RequireAtCheckout:
                    statuses.add(Status.ShippingNotRequired);
                    break;
                case StorePickup:
                    statuses.add(Status.NotYetShipped);
                    statuses.add(Status.Preparing);
                    statuses.add(Status.ReadyToDeliver);
                    statuses.add(Status.Delivered);
                    break;
                case Ship:
                    statuses.add(Status.NotYetShipped);
                    statuses.add(Status.Preparing);
                    statuses.add(Status.Shipped);
                    break;
                case Deliver:
                    statuses.add(Status.NotYetShipped);
                    statuses.add(Status.Preparing);
                    statuses.add(Status.ReadyToDeliver);
                    statuses.add(Status.Delivering);
                    statuses.add(Status.EnRoute);
                    statuses.add(Status.Delivered);
                    break;
            }
            return statuses;
        }
    }

    /**
     * Order processing/shipping/delivery statuses.
     */
    public enum Status {
        /**
         * Ids are the stored values matched by withId, so changing one changes how existing orders
         * are read. The values are not contiguous: 0 to 4, then 10, then steps of 10 from 20 to
         * 60.
         */
        ShippingNotRequired(0, R.string.shipping_not_required),

        NotYetShipped(1, R.string.not_prepared),
        PartiallyShipped(2, R.string.partially_shipped),
        Shipped(3, R.string.shipped),
        Delivered(4, R.string.delivered_picked_up),
        Canceled(10, R.string.canceled),

        Preparing(20, R.string.getting_ready_preparing),
        ReadyToDeliver(30, R.string.ready_to_deliver),
        Delivering(40, R.string.delivering),
        EnRoute(50, R.string.en_route),
        Undeliverable(60, R.string.undeliverable);

        private int mId;
        @StringRes
        private int mTitleResourceId;

        public int getId() { return mId; }

        Status(int id, @StringRes int titleResourceId) {
            mId = id;
            mTitleResourceId = titleResourceId;
        }

        /**
         * @return True if employee assigned for delivery is allowed to assign current status to an order
         */
        public boolean isAssignableByDeliveryEmployee() {
            // Restricts a delivery employee to the last-mile statuses: Delivering, EnRoute,
            // Delivered and Undeliverable.
            return this == Delivering || this == EnRoute || this == Delivered || this == Undeliverable;
        }

        /**
         * NotYetShipped and Preparing count as awaiting for every type. For Ship, ReadyToDeliver
         * and PartiallyShipped count as well. For example, ReadyToDeliver with Deliver returns
         * false, but with Ship it returns true. Comparison uses ==, so a null type is accepted.
         */
        public boolean isAwaitingFulfillment(Type shippingType) {
            boolean ready = this == NotYetShipped || this == Preparing;
            if (shippingType == Type.Ship) {
                ready = ready || this == ReadyToDeliver || this == PartiallyShipped;
            }

            return ready;
        }

        /**
         * shippingType must be non-null because isPreparable is called on it. Traced for Deliver:
         * NotYetShipped, Preparing, ReadyToDeliver, Delivering, EnRoute, Delivered, and Delivered
         * then maps to itself. StorePickup goes Preparing, ReadyToDeliver, Delivered. For Ship,
         * Preparing goes straight to Shipped. Statuses with no case return ShippingNotRequired.
         */
        public Status getNext(Type shippingType) {
            if (!shippingType.isPreparable()) {
                return ShippingNotRequired;
            }

            switch (this) {
                case NotYetShipped:
                    return Preparing;
                case Preparing:
                    return shippingType == Type.Ship ? Shipped : ReadyToDeliver;
                case ReadyToDeliver:
                    if (shippingType == Type.Deliver) return Delivering;
                    if (shippingType == Type.Ship) return Shipped;
                    return Delivered;
                case PartiallyShipped:
                    return Shipped;
                case Delivering:
                    return EnRoute;
                case EnRoute:
                case Delivered:
                    return Delivered;
            }

            return ShippingNotRequired;
        }

        /**
         * Reverses getNext. NotYetShipped, Preparing and PartiallyShipped all fall back to
         * NotYetShipped. Delivered and Shipped step back to EnRoute for Deliver and to
         * ReadyToDeliver for every other preparable type. Statuses with no case give
         * ShippingNotRequired.
         */
        public Status getPrevious(Type shippingType) {
            if (!shippingType.isPreparable()) {
                return ShippingNotRequired;
            }

            switch (this) {
                case NotYetShipped:
                case Preparing:
                case PartiallyShipped:
                    return NotYetShipped;
                case ReadyToDeliver:
                    return Preparing;
                case Delivering:
                    return ReadyToDeliver;
                case EnRoute:
                    return Delivering;
                case Delivered:
                case Shipped:
                    return shippingType == Type.Deliver ? EnRoute : ReadyToDeliver;
            }

            return ShippingNotRequired;
        }

        /**
         * A null or unmatched id gives ShippingNotRequired. The match uses Integer.equals against
         * the boxed id, so a null statusId never reaches an unboxing step.
         */
        public static Status withId(Integer statusId) {
            for (Status option : values()) {
                if (statusId != null && statusId.equals(option.getId())) {
                    return option;
                }
            }
            return ShippingNotRequired;
        }

        /**
         * Gives a verb-style label for Preparing, Delivering and Delivered. For Preparing the verb
         * depends on whether the business is a food business. Every other status falls back to the
         * type-specific title from toString(Type).
         */
        public String getActionName(Type shippingType) {
            Integer actionStrId = null;
            switch (this) {
                case Preparing:
                    actionStrId = DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.prepare : R.string.process;
                    break;
                case Delivering:
                    actionStrId = R.string.pick_up;
                    break;
                case Delivered:
                    actionStrId = shippingType == Type.StorePickup ? R.string.picked_up : R.string.deliver;
                    break;
            }
            return actionStrId != null ? LocalizationManager.getString(actionStrId) : toString(shippingType);
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResourceId);
        }

        /**
         * shippingType must be non-null, because switching on a null enum throws
         * NullPointerException. Preparing returns straight away with a business-dependent label,
         * so the per-type overrides below never apply to it. Example: ReadyToDeliver gives the
         * ready_to_pick_up string for StorePickup and the ready_to_ship string for Ship. For
         * Deliver it has no override and keeps its default ready_to_deliver title.
         */
        public String toString(Type shippingType) {
            DBCompany.BusinessType currentBusinessType = DBCompany.getCurrentBusinessType();
            String defaultTitle = toString();
            switch (this) {
                case NotYetShipped:
                    // Only the default is set here, so for Ship the not_yet_shipped string below
                    // still replaces it.
                    defaultTitle = currentBusinessType.isFoodBusiness() ? LocalizationManager.getString(R.string.not_prepared) : LocalizationManager.getString(R.string.not_ready);
                    break;
                case Preparing:
                    return currentBusinessType.isFoodBusiness() ? LocalizationManager.getString(R.string.preparing) : LocalizationManager.getString(R.string.processing);
            }

            switch (shippingType) {
                case Ship:
                    switch (this) {
                        case NotYetShipped:
                            return LocalizationManager.getString(R.string.not_yet_shipped);
                        case ReadyToDeliver:
                            return LocalizationManager.getString(R.string.ready_to_ship);
                    }
                    break;
                case Deliver:
                    switch (this) {
                        case Delivered:
                            return LocalizationManager.getString(R.string.delivered);
                    }
                    break;
                case StorePickup:
                    switch (this) {
                        case ReadyToDeliver:
                            return LocalizationManager.getString(R.string.ready_to_pick_up);
                        case Delivered:
                            return LocalizationManager.getString(R.string.picked_up);
                    }
                    break;
            }

            return defaultTitle;
        }
    }

    /**
     * The ids are stored in Info's JSON under deliveryTypeId.
     */
    public enum DeliveryType {
        Residential(0, R.string.delivery_option_residential),
        Business(1, R.string.delivery_option_business);

        public final int id;

        @StringRes
        private final int descriptionResource;

        DeliveryType(int id, int descriptionResource) {
            this.id = id;
            this.descriptionResource = descriptionResource;
        }

        /**
         * Returns null for an unmatched id. id must be non-null because it is unboxed in the
         * comparison. Info passes -1 when the key is absent, and -1 matches no type, so the result
         * is null.
         */
        public static DeliveryType withId(Integer id) {
            for (DeliveryType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(descriptionResource);
        }
    }

    public enum DeliveryProvider {
        /**
         * BuiltIn uses the same resource for its name and its description.
         */
        BuiltIn(1, R.string.delivery_builtin, R.string.delivery_builtin),
        Lineten(2, R.string.delivery_lineten, R.string.delivery_lineten_description),
        Uber(3, R.string.delivery_uber, R.string.delivery_uber_description),
        Deliverect(4, R.string.delivery_deliverect, R.string.delivery_deliverect_description);

        private final int mId;
        private final int mNameResource;
        private final int mDescriptionResource;

        public int getId() {
            return mId;
        }

        DeliveryProvider(int id, @StringRes int nameResource, @StringRes int descriptionResource) {
            mId = id;
            mNameResource = nameResource;
            mDescriptionResource = descriptionResource;
        }

        /**
         * Unlike Type.withId, this returns null for a null or unmatched id, so callers must handle
         * null.
         */
        public static DeliveryProvider withId(Integer id) {
            if (id == null) {
                return null;
            }

            for (DeliveryProvider deliveryProvider : values()) {
                if (deliveryProvider.getId() == id) {
                    return deliveryProvider;
                }
            }
            return null;
        }

        public boolean isThirdParty() {
            return this != BuiltIn;
        }

        public String getName() {
            return LocalizationManager.getString(mNameResource);
        }

        public String getDescription() {
            return LocalizationManager.getString(mDescriptionResource);
        }

        /**
         * Shows the description rather than the name, so use getName where only the short name is
         * wanted.
         */
        @Override
        public String toString() {
            return getDescription();
        }
    }

    /**
     * A holder object for the shipping/delivery information
     */
    public static class Info {
        /**
         * Public mutable holder. Fields left unset stay null, and validate and hasFull* treat null
         * and empty strings the same way.
         */
        public Date date;
        public DeliveryType deliveryType;
        public String businessName;
        public String firstName;
        public String lastName;
        public String address;
        public String address2;
        public String city;
        public DBCountry country;
        public DBStateProvince state;
        public String zip;
        public String phone;
        public String email;
        /**
         * Null means no estimate is known; the JSON constructor turns the -1 default into null.
         */
        public Integer estimatedTimeSeconds;
        public Integer estimatedDistanceMeters;
        public Date processingStartDate;
        public Date processingEndDate;

        public Info() {
        }

        public Info(@Nullable Date date, @Nullable Date processingStartDate, @Nullable Date processingEndDate) {
            // missing processing dates fall back to the shipping date
            this.processingStartDate = processingStartDate != null ? processingStartDate : date;
            this.processingEndDate = processingEndDate != null ? processingEndDate : date;

            this.date = date;
        }

        /**
         * If the customer is not valid, only the dates are set. businessName and deliveryType are
         * never taken from the customer, and phone comes from the cell phone field.
         */
        public Info(@Nullable DBCustomer customer, @Nullable Date date,
                    @Nullable Date processingStartDate, @Nullable Date processingEndDate) {
            this(date, processingStartDate, processingEndDate);

            if (!DBCustomer.isValidCustomer(customer)) {
                return;
            }

            firstName = customer.firstName;
            lastName = customer.lastName;
            address = customer.address;
            address2 = customer.address2;
            city = customer.city;
            country = customer.getCountry();
            state = customer.getState();
            zip = customer.zipPostal;
            phone = customer.cellPhone;
            email = customer.email;
        }

        /**
         * If the string is empty, an empty JSON value or malformed JSON, the object keeps only its
         * dates. Keys that are missing or JSON null leave their fields null.
         */
        public Info(@Nullable String jsonString, @Nullable Date date,
                    @Nullable Date processingStartDate, @Nullable Date processingEndDate) {
            this(date, processingStartDate, processingEndDate);

            if (TextUtils.isEmpty(jsonString) || JsonParser.isEmptyJson(jsonString)) {
                return;
            }

            JSONObject json;
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                return;
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            dateFormat.setLenient(false);

            // The -1 default matches no DeliveryType id, so a missing key gives a null
            // deliveryType.
            deliveryType = DeliveryType.withId(json.optInt(DELIVERY_TYPE_ID, -1));
            estimatedTimeSeconds = json.optInt(ESTIMATED_TIME_SECONDS, -1);
            estimatedDistanceMeters = json.optInt(ESTIMATED_DISTANCE_METERS, -1);
            businessName = optString(json, BUSINESS_NAME);
            firstName = optString(json, FIRST_NAME_KEY);
            lastName = optString(json, LAST_NAME_KEY);
            address = optString(json, ADDRESS_KEY);
            address2 = optString(json, ADDRESS2_KEY);
            city = optString(json, CITY_KEY);
            zip = optString(json, ZIP_KEY);
            phone = optString(json, PHONE_KEY);
            email = optString(json, EMAIL_KEY);

            // Turns the -1 default back into null. A stored value that really is -1 also ends up
            // null.
            estimatedTimeSeconds = estimatedTimeSeconds == -1 ? null : estimatedTimeSeconds;
            estimatedDistanceMeters = estimatedDistanceMeters == -1 ? null : estimatedDistanceMeters;

            // Country and state are rebuilt only from their ids; the countryName and stateName
            // keys written by toString are not read.
            int countryId = json.optInt(COUNTRY_ID_KEY, -1);
            int stateId = json.optInt(STATE_ID_KEY, -1);

            if (countryId != -1) country = SyncableEntity.findById(DBCountry.class, countryId);
            if (stateId != -1) state = SyncableEntity.findById(DBStateProvince.class, stateId);
        }

        /**
         * Checks isNull first because JSONObject.optString returns an empty string for a missing
         * key. This way a missing key or a JSON null gives null, not "".
         */
        private String optString(JSONObject json, String key) {
            if (json.isNull(key)) return null;
            return json.optString(key);
        }

        /**
         * address2 is never included, and restaurants omit the country. Example: address "12 Oak
         * Rd ", city "Alton", state "ON", zip "K1A", country "Canada" builds "12 Oak Rd\nAlton ON
         * K1A\nCanada". When zip is empty a bare newline is still added, and the final trim
         * removes stray trailing spaces and newlines.
         */
        public String getFormattedAddress() {
            DBCompany company = DBCompany.currentCompany();
            boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();

            String stateAbbreviation = state != null ? state.abbreviation : null;
            String countryName = country != null ? country.name : null;

            StringBuilder s = new StringBuilder();

            if (!TextUtils.isEmpty(address)) s.append(address.trim()).append('\n');
            if (!TextUtils.isEmpty(city)) s.append(city).append(' ');
            if (!TextUtils.isEmpty(stateAbbreviation)) s.append(stateAbbreviation).append(' ');
            s.append(!TextUtils.isEmpty(zip) ? zip + "\n" : "\n");
            if (!TextUtils.isEmpty(countryName) && !isRestaurant) s.append(countryName);

            return s.toString().trim();
        }

        @NonNull
        @Override
        public String toString() {
            // putOpt skips null values, so unset fields are left out of the JSON instead of being
            // written as null. The dates are not written. Country and state each add both an id
            // and a name.
            JSONObject json = new JSONObject();

            try {
                json.putOpt(DELIVERY_TYPE_ID, deliveryType != null ? deliveryType.id : null)
                        .putOpt(BUSINESS_NAME, businessName)
                        .putOpt(FIRST_NAME_KEY, firstName)
                        .putOpt(LAST_NAME_KEY, lastName)
                        .putOpt(ADDRESS_KEY, address)
                        .putOpt(ADDRESS2_KEY, address2)
                        .putOpt(CITY_KEY, city)
                        .putOpt(ZIP_KEY, zip)
                        .putOpt(PHONE_KEY, phone)
                        .putOpt(EMAIL_KEY, email)
                        .putOpt(ESTIMATED_DISTANCE_METERS, estimatedDistanceMeters)
                        .putOpt(ESTIMATED_TIME_SECONDS, estimatedTimeSeconds);

                if (country != null) {
                    json.putOpt(COUNTRY_ID_KEY, country.id)
                            .putOpt(COUNTRY_NAME_KEY, country.name);
                }

                if (state != null) {
                    json.putOpt(STATE_ID_KEY, state.id)
                            .putOpt(STATE_NAME_KEY, state.name);
                }

            } catch (JSONException e) {
                // ignored
            }

            return json.toString();
        }

        /**
         * Checks if collected Shipping/Delivery information is valid for given shipping type.
         *
         * @param shippingType Shipping type
         * @return True if shipping info is valid
         */
        public boolean validate(@NonNull Type shippingType) {
            // Ship and Deliver need a date, a full name and a full address. StorePickup needs a
            // date and a full name only. None and RequireAtCheckout always pass.
            switch (shippingType) {
                case Ship:
                case Deliver:
                    return date != null && hasFullName() && hasFullAddress();
                case StorePickup:
                    return date != null && hasFullName();
                default:
                    return true;
            }
        }

        /**
         * Cleans irrelevant shipping/delivery information for a given shipping type.
         *
         * @param shippingType Shipping type
         */
        public void updateForType(@NonNull Type shippingType) {
            // businessName is kept only for Business delivery. Street, city and zip are kept only
            // for shippable types. Because Ship is shippable, the country and state check reduces
            // to keeping them only for Ship, so Deliver keeps its street address but loses country
            // and state. Names, phone and email are never cleared.
            boolean isShippable = shippingType.isShippable();
            boolean selectAddress = shippingType == Type.Ship;
            if (deliveryType != DeliveryType.Business) {
                businessName = null;
            }

            if (!isShippable) {
                address = null;
                address2 = null;
                city = null;
                zip = null;
            }
            if (!isShippable || !selectAddress) {
                country = null;
                state = null;
            }
        }

        public boolean hasFullAddress() {
            // address2, state and country are not required for a full address.
            return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(zip);
        }

        public boolean hasFullName() {
            return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);
        }
    }
}
