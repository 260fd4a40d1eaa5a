/*
 * Defines the JSON messages that the main app and a customer display exchange over a socket
 * connection. Each nested message extends one shared base that supplies the protocol version, the
 * device name and an optional target order id. The sending side fills the payload with put calls
 * in a constructor or setter. The receiving side either reads fields on demand through getters or
 * decodes them in onReceive, and onReceive must run before the getters that return cached fields
 * have data. SettingsMessage and PromoCampaignsMessage write to the local ActiveAndroid database
 * when received, and the advertisements table version they store is what
 * PromoCampaignsRequestMessage sends back on the next request.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.Serializable;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDisplayProtocol extends ICCommunicationProtocol {

    /**
     * Broadcast event name that every message in this protocol reports as its version error event
     * through getProtocolVersionErrorEventName.
     */
    public static final String PROTOCOL_VERSION_ERROR_EVENT = "CD_PROTOCOL_VERSION_ERROR_EVENT";
    /**
     * Every message reports this number through getProtocolVersion, so one value governs the whole
     * message set rather than each message type.
     */
    private static final int PROTOCOL_VERSION = 15;

    /**
     * Shared base for all messages here: it fixes the device name, protocol version and version
     * error event, and adds the optional target order id field that any message can carry.
     */
    static abstract class CustomerDisplayProtocolMessage extends ICProtocolMessage {
        private static final String TARGET_ORDER_ID_KEY = "targetOrderId";

        public CustomerDisplayProtocolMessage() {
            super();
        }

        public CustomerDisplayProtocolMessage(String json) throws JSONException {
            super(json);
        }

        @Override
        protected String getDeviceName() {
            return ICDevice.getUserDefinedName();
        }

        /**
         * Passes null as the fallback, so a message that never had setTargetOrderId called gives
         * null rather than some default id.
         */
        public String getTargetOrderId() {
            return optString(TARGET_ORDER_ID_KEY, null);
        }

        public void setTargetOrderId(String targetOrderId) throws JSONException {
            put(TARGET_ORDER_ID_KEY, targetOrderId);
        }

        @Override
        protected int getProtocolVersion() {
            return PROTOCOL_VERSION;
        }

        @Override
        protected String getProtocolVersionErrorEventName() {
            return PROTOCOL_VERSION_ERROR_EVENT;
        }
    }

    /**
     * Carries only the text of an exception; the stack trace and exception type are not sent.
     */
    public static class ErrorMessage extends CustomerDisplayProtocolMessage {
        private static final String ERROR_KEY = "error";

        private String mError;

        public String getError() {
            return mError;
        }

        public ErrorMessage() {}

        public ErrorMessage(String json) throws JSONException {
            super(json);
        }

        /**
         * A null exception yields a message with no error field at all, which the receiver reads
         * back through optString.
         */
        public ErrorMessage(Exception error) throws JSONException {
            if (error == null) {
                return;
            }

            putOpt(ERROR_KEY, error.getMessage());
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            mError = optString(ERROR_KEY);
        }
    }

    /**
     * Tells the other side which kind of exchange follows, and can also carry the company id when
     * built with the int constructor.
     */
    public static class HandshakeMessage extends CustomerDisplayProtocolMessage {
        @SuppressWarnings("SpellCheckingInspection")
        private static final String REQUEST_FIELD_NAME = "request";
        private static final String COMPANY_ID_KEY = "companyId";

        /**
         * Requests travel as the constant's name (see setRequest and getRequest), so renaming a
         * constant breaks agreement with the other side, while reordering does not.
         */
        public enum Request {
            ORDER_UPDATES,
            CUSTOMER,
            ACTIVITY_IN_PROGRESS,
            ACTIVITY_CANCELLED,
            CONTACT_DETAILS,
            SIGNATURE,
            TIPS,
            BUY_ITEM,
            PROMO_CAMPAIGNS,
            DISCOUNT_SELECTED,
            DISCOUNT_UNSELECTED,
            WAIVER_SIGNATURE
        }

        public HandshakeMessage() {}

        public HandshakeMessage(String json) throws JSONException {
            super(json);
        }

        public HandshakeMessage(int companyId) throws JSONException {
            put(COMPANY_ID_KEY, companyId);
        }

        /**
         * Request.valueOf throws IllegalArgumentException if the received name is not a constant
         * of this enum, for example when the peer knows a newer request.
         */
        public Request getRequest() throws JSONException {
            return Request.valueOf(getString(REQUEST_FIELD_NAME));
        }

        public void setRequest(Request request) throws JSONException {
            put(REQUEST_FIELD_NAME, request.name());
        }

        /**
         * Read with optInt, so a handshake built without a company id still returns a number
         * instead of throwing.
         */
        public int getCompanyId() {
            return optInt(COMPANY_ID_KEY);
        }
    }

    public static class OrderUpdateMessage extends CustomerDisplayProtocolMessage {
        private static final String ORDER_KEY = "order";

        private OrderInfo mOrderInfo;

        public OrderInfo getOrderInfo() {
            return mOrderInfo;
        }

        public OrderUpdateMessage() {}

        public OrderUpdateMessage(String json) throws JSONException {
            super(json);
        }

        /**
         * A null order leaves the message without an order field; the receiver still builds an
         * OrderInfo from whatever optJSONObject returns.
         */
        public OrderUpdateMessage(OrderInfo orderInfo) throws JSONException {
            if (orderInfo == null) {
                return;
            }

            putOpt(ORDER_KEY, orderInfo.toJson());
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONObject orderInfo = optJSONObject(ORDER_KEY);
            // mOrderInfo is always assigned here, even when the order key is absent, because the
            // result of optJSONObject is passed on without a null check.
            mOrderInfo = new OrderInfo(orderInfo);
        }
    }

    /**
     * The waiver state is sent as a JSON string, not as a nested object, so both sides must keep
     * that encoding in step.
     */
    public static class WaiverSignatureMessage extends CustomerDisplayProtocolMessage {
        private WaiverInfo mWaiverInfo;

        private static final String WAIVER_INFO_KEY = "waiver_signed_state";

        public WaiverSignatureMessage() {}

        public WaiverSignatureMessage(String json) throws JSONException {
            super(json);
        }

        public WaiverInfo getWaiverInfo() {
            return mWaiverInfo;
        }

        public void setWaiverInfo(WaiverInfo info) throws JSONException {
            // Written with Gson and read back in onReceive with JsonParser.fromJson, so any field
            // naming rule must match between those two.
            putOpt(WAIVER_INFO_KEY, new Gson().toJsonTree(info).toString());
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            mWaiverInfo = JsonParser.fromJson(optString(WAIVER_INFO_KEY), WaiverInfo.class);
        }
    }

    /**
     * Can carry either a full customer record or the order's customer info, each under its own
     * key; the receiver decodes both independently.
     */
    public static class CustomerMessage extends CustomerDisplayProtocolMessage {
        private static final String CUSTOMER_KEY = "customer";
        private static final String CUSTOMER_INFO_KEY = "customerInfo";

        private DBCustomer mCustomer;
        private DBOrder.OrderCustomerInfo mOrderCustomerInfo;

        public CustomerMessage() {}

        public CustomerMessage(String json) throws JSONException {
            super(json);
        }

        public CustomerMessage(DBCustomer customer) throws JSONException {
            if (customer != null) {
                putOpt(CUSTOMER_KEY, new JSONObject(customer.toMapRepresentation()));
            }
        }

        public CustomerMessage(DBOrder.OrderCustomerInfo customer) throws JSONException {
            if (customer != null) {
                putOpt(CUSTOMER_INFO_KEY, new JSONObject(JsonParser.toJson(customer)));
            }
        }

        public DBCustomer getCustomer() {
            return mCustomer;
        }

        public DBOrder.OrderCustomerInfo getOrderCustomerInfo() {
            return mOrderCustomerInfo;
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // Order customer info needs no database work, so it is decoded before the customer
            // record and is kept even if the customer part is missing.
            final JSONObject customerInfoJson = optJSONObject(CUSTOMER_INFO_KEY);
            if (customerInfoJson != null) {
                mOrderCustomerInfo = JsonParser.fromJson(customerInfoJson.toString(), DBOrder.OrderCustomerInfo.class);
            }

            final JSONObject customerJson = optJSONObject(CUSTOMER_KEY);
            if (customerJson == null) {
                return;
            }

            // The lookup and a possible insert run in one transaction; if anything throws, the
            // transaction ends without being marked successful, so no partial customer row is
            // committed and mCustomer may stay null.
            ActiveAndroid.beginTransaction();

            try {
                // An id of 0 is treated as having no id, so no lookup happens and the record is
                // always created from the JSON.
                final int customerId = customerJson.optInt("id");
                if (customerId != 0) {
                    // A customer already stored locally wins over the received JSON, so an
                    // existing row is reused and not overwritten. For example, id 42 found locally
                    // returns that row and skips replaceFromJSON.
                    mCustomer = SyncableEntity.findById(DBCustomer.class, customerId);
                }

                if (mCustomer == null) {
                    mCustomer = DBCustomer.replaceFromJSON(DBCustomer.class, customerJson, false);
                }

                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Holds the customer's receipt and loyalty choices; the values are read from the JSON each
     * time getOptions is called and are not cached in onReceive.
     */
    public static class ContactDetailsMessage extends CustomerDisplayProtocolMessage {
        private static final String PHONE_KEY = "phone";
        private static final String EMAIL_KEY = "email";
        private static final String NO_RECEIPT_KEY = "noReceipt";
        private static final String PRINT_RECEIPT_KEY = "printReceipt";
        private static final String DISMISS_RECEIPT_STATE_KEY = "dismissReceiptState";
        private static final String SIGN_UP_FOR_LOYALTY_KEY = "signUpForLoyalty";

        public static class CustomerDisplayReceiptOptions implements Serializable {
            public String phone;
            public String email;
            public boolean noReceipt;
            public boolean printReceipt;
            public boolean dismissReceiptState;
            public boolean signUpForLoyalty;
        }

        public ContactDetailsMessage() {}

        public ContactDetailsMessage(String json) throws JSONException {
            super(json);
        }

        /**
         * options must not be null, since every field is read without a check.
         */
        public ContactDetailsMessage(CustomerDisplayReceiptOptions options) throws JSONException {
            putOpt(PHONE_KEY, options.phone);
            putOpt(EMAIL_KEY, options.email);
            putOpt(NO_RECEIPT_KEY, options.noReceipt);
            putOpt(PRINT_RECEIPT_KEY, options.printReceipt);
            putOpt(DISMISS_RECEIPT_STATE_KEY, options.dismissReceiptState);
            putOpt(SIGN_UP_FOR_LOYALTY_KEY, options.signUpForLoyalty);
        }

        /**
         * Builds a new options object on each call, so changing the returned object does not
         * change the message.
         */
        public CustomerDisplayReceiptOptions getOptions() {
            CustomerDisplayReceiptOptions options = new CustomerDisplayReceiptOptions();
            options.phone = optString(PHONE_KEY);
            options.email = optString(EMAIL_KEY);
            options.noReceipt = optBoolean(NO_RECEIPT_KEY);
            options.printReceipt = optBoolean(PRINT_RECEIPT_KEY);
            options.dismissReceiptState = optBoolean(DISMISS_RECEIPT_STATE_KEY);
            options.signUpForLoyalty = optBoolean(SIGN_UP_FOR_LOYALTY_KEY);
            return options;
        }
    }

    /**
     * The signature is kept as a plain string and read straight from the JSON, so it needs no
     * onReceive override.
     */
    public static class SignatureMessage extends CustomerDisplayProtocolMessage {
        private static final String SIGNATURE_KEY = "signature";

        public SignatureMessage() {}

        public SignatureMessage(String json) throws JSONException {
            super(json);
        }

        public String getSignature() {
            return optString(SIGNATURE_KEY);
        }

        public void setSignature(String signature) throws JSONException {
            putOpt(SIGNATURE_KEY, signature);
        }
    }

    public static class TipMessage extends CustomerDisplayProtocolMessage {
        private static final String TIP_KEY = "tip";

        public TipMessage() {}

        public TipMessage(String json) throws JSONException {
            super(json);
        }

        public TipMessage(double tip) throws JSONException {
            putOpt(TIP_KEY, tip);
        }

        /**
         * Read on each call; a message built with the no-argument constructor gives whatever
         * optDouble returns for a missing key.
         */
        public double getTip() {
            return optDouble(TIP_KEY);
        }
    }

    /**
     * Sent when the customer picks an item, with the product and the advertisement it came from;
     * the getters return data only after onReceive has run.
     */
    public static class BuyItemMessage extends CustomerDisplayProtocolMessage {
        private static final String PRODUCT_SKU = "PRODUCT_SKU";
        private static final String PRODUCT_ID = "PRODUCT_ID";
        private static final String ADVERTISEMENTS_ID = "ADVERTISEMENTS_ID";

        private String mProductSku;
        private int mProductId;
        private String mAdId;

        private BuyItemMessage() {
        }

        public String getProductSku() {
            return mProductSku;
        }

        public int getProductId() {
            return mProductId;
        }

        public String getAdvertisementId() {
            return mAdId;
        }

        public BuyItemMessage(String json) throws JSONException {
            super(json);
        }

        /**
         * productId is an Integer, so the sender may pass null when only the SKU is known.
         */
        public BuyItemMessage(String productSku, Integer productId, String advertisementId) throws JSONException {
            super();

            putOpt(PRODUCT_SKU, productSku);
            putOpt(PRODUCT_ID, productId);
            putOpt(ADVERTISEMENTS_ID, advertisementId);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            mProductId = optInt(PRODUCT_ID);
            mProductSku = optString(PRODUCT_SKU);
            mAdId = optString(ADVERTISEMENTS_ID);
        }
    }

    /**
     * Used for both DISCOUNT_SELECTED and DISCOUNT_UNSELECTED in the sense that it carries only an
     * id; which of the two it means depends on the handshake request, not on this message.
     */
    public static class DiscountInfoMessage extends CustomerDisplayProtocolMessage {
        private static final String DISCOUNT_ID = "DISCOUNT_ID";

        private Integer mDiscountId;

        public Integer getDiscountId() {
            return mDiscountId;
        }

        public DiscountInfoMessage(Integer discountId) throws JSONException {
            putOpt(DISCOUNT_ID, discountId);
        }

        private DiscountInfoMessage() {
        }

        public DiscountInfoMessage(String json) throws JSONException {
            super(json);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // The id comes through optInt, so a message without DISCOUNT_ID still yields a number
            // rather than leaving the field null.
            mDiscountId = optInt(DISCOUNT_ID);
        }
    }

    /**
     * Sends company, display, loyalty, currency and country records plus the session key, user id
     * and endpoint name, so the display can copy the main app's configuration and session.
     */
    public static class SettingsMessage extends CustomerDisplayProtocolMessage {
        private static final String COMPANY_ENTITY_KEY = "company";
        private static final String CUSTOMER_DISPLAY_ENTITY_KEY = "customerDisplay";
        private static final String LOYALTY_PROGRAM_ENTITY_KEY = "loyaltyProgram";
        private static final String CURRENCY_ENTITY_KEY = "currency";
        private static final String COUNTRY_ENTITY_KEY = "country";
        private static final String SESSION_KEY_KEY = "sessionKey";
        private static final String SESSION_USER_ID_KEY = "sessionUserId";
        private static final String END_POINT_NAME_KEY = "END_POINT_NAME_KEY";
        private static final String PROMOS_INFO_KEY = "PROMOS_INFO_KEY";

        public SettingsMessage() {
            super();
        }

        public SettingsMessage(String json) throws JSONException {
            super(json);
        }

        /**
         * Either argument may be null, and any entity that is null is left out of the message; the
         * loyalty program always comes from the local current program, not from the arguments.
         */
        public SettingsMessage(DBCustomerDisplay customerDisplay, DBCompany company) throws JSONException {
            super();

            DBCurrency currency = company != null? company.getCurrency(): null;
            DBCountry country = company != null? company.getCountry(): null;
            DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

            if (company != null) {
                final Map<String, Object> companyMap = company.toMapRepresentation();
                // The loyalty flag is added to the map by hand, since the company's map
                // representation on its own does not carry it here.
                companyMap.put("loyaltyProgramEnabled", company.isLoyaltyProgramEnabled());
                put(COMPANY_ENTITY_KEY, new JSONObject(companyMap));
            }

            if (customerDisplay != null) {
                put(CUSTOMER_DISPLAY_ENTITY_KEY, new JSONObject(customerDisplay.toMapRepresentation()));
            }

            if (loyaltyProgram != null) {
                put(LOYALTY_PROGRAM_ENTITY_KEY, new JSONObject(loyaltyProgram.toMapRepresentation()));
            }

            if (currency != null) {
                put(CURRENCY_ENTITY_KEY, new JSONObject(currency.toMapRepresentation()));
            }

            if (country != null) {
                put(COUNTRY_ENTITY_KEY, new JSONObject(country.toMapRepresentation()));
            }

            // Session key and user id let the receiver open the same session without logging in;
            // see forceOpen in processData.
            put(SESSION_KEY_KEY, UserSession.getInstance().getSessionKey());
            put(SESSION_USER_ID_KEY, UserSession.getInstance().getCurrentUserId());
            put(END_POINT_NAME_KEY, Webservice.getInstance().getEndPointName());
        }

        /**
         * Replaces the local configuration from the received message; it must run on the main
         * thread, as onReceive arranges.
         */
        private void processData() {
            String endPointName = optString(END_POINT_NAME_KEY);

            // The endpoint is set before any database work, so later web requests use the sender's
            // endpoint even if the database part fails.
            Webservice.getInstance().setEndPointName(endPointName);

            // Each entity is read back as text and parsed again; when parsing fails the variable
            // stays null and that section is skipped below.
            JSONObject companyObject = null;
            try {
                companyObject = new JSONObject(optString(COMPANY_ENTITY_KEY));
            } catch (JSONException e) {
            }
            JSONObject customerDisplayObject = null;
            try {
                customerDisplayObject = new JSONObject(optString(CUSTOMER_DISPLAY_ENTITY_KEY));
            } catch (JSONException e) {
            }
            JSONObject loyaltyProgram = null;
            try {
                loyaltyProgram = new JSONObject(optString(LOYALTY_PROGRAM_ENTITY_KEY));
            } catch (JSONException e) {
            }

            JSONObject currency = null;
            try {
                currency = new JSONObject(optString(CURRENCY_ENTITY_KEY));
            } catch (JSONException e) {
            }

            JSONObject country = null;
            try {
                country = new JSONObject(optString(COUNTRY_ENTITY_KEY));
            } catch (JSONException e) {
            }

            try {
                customerDisplayObject = new JSONObject(optString(CUSTOMER_DISPLAY_ENTITY_KEY));
            } catch (JSONException e) {
            }

            String sessionKey = optString(SESSION_KEY_KEY);

            // All table replacements share one transaction; an exception outside the inner catches
            // ends it unmarked, so none of the changes are committed.
            ActiveAndroid.beginTransaction();
            try {
                if (companyObject != null) {
                    // Taken before the company table is cleared, because both ids are needed after
                    // the new company row is saved.
                    Integer companyId = companyObject.optInt("id");
                    Integer userId = optInt(SESSION_USER_ID_KEY);

                    // Clearing the table first keeps exactly one company row, the one just
                    // received.
                    new Delete().from(DBCompany.class).execute();
                    DBCompany newCompany = new DBCompany();
                    try {
                        // A mapping failure is caught here, so a company row is still saved with
                        // whatever fields did map, and the session is still opened.
                        newCompany.mapPropertyValuesFromJSON(companyObject);
                    } catch (ParseException | IllegalAccessException e){
                    }
                    newCompany.saveWithoutRelations();

                    // The session is forced open with the received key and ids, then
                    // SESSION_OPEN_EVENT is broadcast so listeners react to the now current
                    // company.
                    UserSession.getInstance().forceOpen(sessionKey);
                    UserSession.getInstance().setCurrentCompanyId(companyId);
                    UserSession.getInstance().setCurrentUserId(userId);
                    BroadcastManager.sendBroadcast(new Intent(UserSession.SESSION_OPEN_EVENT));
                }

                // Display, currency and country rows are replaced only when the message carries
                // them; if absent, the existing local rows stay.
                if (customerDisplayObject != null) {
                    new Delete().from(DBCustomerDisplay.class).execute();
                    try {
                        DBCustomerDisplay.replaceFromJSON(DBCustomerDisplay.class, customerDisplayObject);
                    } catch (ParseException | IllegalAccessException e){
                    }
                }

                // Unlike the other tables, the loyalty program is deleted whether or not one was
                // received, so a sender without a current program clears it on the display.
                new Delete().from(DBLoyaltyProgram.class).execute();
                if (loyaltyProgram != null) {
                    try {
                        DBLoyaltyProgram.replaceFromJSON(DBLoyaltyProgram.class, loyaltyProgram);
                    } catch (ParseException | IllegalAccessException e){
                    }
                }

                if (currency != null) {
                    new Delete().from(DBCurrency.class).execute();
                    try {
                        DBCurrency.replaceFromJSON(DBCurrency.class, currency);
                    } catch (ParseException | IllegalAccessException e){
                    }
                }

                if (country != null) {
                    new Delete().from(DBCountry.class).execute();
                    try {
                        DBCountry.replaceFromJSON(DBCountry.class, country);
                    } catch (ParseException | IllegalAccessException e){
                    }
                }

                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                ActiveAndroid.endTransaction();
            }
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // Only an app set up as a customer display applies these settings; on any other setup
            // the message is received but ignored.
            if (!Settings.isCustomerDisplayAppConfig()) {
                return;
            }

            // Posting to the main looper makes the database writes, the broadcasts and the
            // follow-up request run in that order on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processData();
                    // Change broadcasts go out only after processData has committed, so listeners
                    // reload the new company and display rows.
                    IntentBuilder.dataDidChange(DBCompany.class).broadcast();
                    IntentBuilder.dataDidChange(DBCustomerDisplay.class).broadcast();
                    // The promo request comes last because its constructor reads the stored
                    // advertisements version, and the session has just been opened.
                    CustomerDisplayClient.getInstance().requestPromoCampaigns();
                }
            });
        }
    }

    /**
     * Asks for promo campaigns, sending the locally stored advertisements table version so the
     * other side can tell what the display already has.
     */
    public static class PromoCampaignsRequestMessage extends CustomerDisplayProtocolMessage {
        private static final String VERSION_KEY = "VERSION_KEY";

        public PromoCampaignsRequestMessage(String json) throws JSONException {
            super(json);
        }

        public PromoCampaignsRequestMessage() throws JSONException {
            put(VERSION_KEY, DBTableVersion.getVersionForEntity(DBAdvertisements.class));
        }

        public Long getVersion() {
            // Returns null rather than a number when the version is missing or null, so a display
            // that never stored a version can be told apart from one holding a real version.
            return isNull(VERSION_KEY) ? null : optLong(VERSION_KEY);
        }
    }

    /**
     * Reply to the promo request: the advertisement entities plus the table version they match.
     */
    public static class PromoCampaignsMessage extends CustomerDisplayProtocolMessage {
        private static final String PROMO_CAMPAIGNS_KEY = "PROMO_CAMPAIGNS_KEY";
        private static final String VERSION_KEY = "VERSION_KEY";

        public PromoCampaignsMessage(String json) throws JSONException {
            super(json);
        }

        public PromoCampaignsMessage(List<DBAdvertisements> promoCampaigns, Long version) throws JSONException {
            serializeEntities(PROMO_CAMPAIGNS_KEY, promoCampaigns);
            put(VERSION_KEY, version);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // The last argument is true only when the campaigns key holds a value, so a null list
            // is passed on with that flag set to false.
            parseEntitiesList(PROMO_CAMPAIGNS_KEY, DBAdvertisements.class, !isNull(PROMO_CAMPAIGNS_KEY));

            Long version = isNull(VERSION_KEY) ? null : optLong(VERSION_KEY);
            // Storing the version after the list makes the next PromoCampaignsRequestMessage carry
            // it. For example, a reply with version 7 is saved here, and the next request sends 7;
            // a null version is stored as null.
            DBTableVersion.setVersionForEntity(DBAdvertisements.class, version);

        }
    }
}
