/*
 * Defines the JSON messages passed between the kitchen display server and its clients. A shared
 * abstract base supplies the device name, protocol version 3 and the version-error event name. On
 * receipt, each message runs the base onReceive and then posts processData to the main looper, so
 * subclasses apply data to the database, the user session or their own fields only after the
 * socket read has returned. Settings messages carry the company, the display device and session
 * credentials, and device settings messages upsert one device keyed by IP address. Order list
 * messages carry OrderInfo JSON, handshakes carry a request kind and register name, and error
 * messages carry exception text.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitchenDisplayProtocol extends ICCommunicationProtocol {
    private static final int PROTOCOL_VERSION = 3;
    public static final String PROTOCOL_VERSION_ERROR_EVENT = "KDS_PROTOCOL_VERSION_ERROR_EVENT";

    /**
     * Common base for every message here: the String constructor builds a message from received
     * text, and the no-argument one starts an empty outgoing message. Subclasses override
     * processData rather than onReceive.
     */
    abstract static class KitchenDisplayProtocolMessage extends ICProtocolMessage {
        public KitchenDisplayProtocolMessage() {
        }

        public KitchenDisplayProtocolMessage(String str) throws JSONException {
            super(str);
        }

        @Override
        public void onReceive() throws Exception {
            // The base receive handling runs first on the calling thread, and processData runs
            // later on the main thread. Fields that processData fills are therefore set only once
            // the posted runnable has run.
            super.onReceive();
            // Received data is applied on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    KitchenDisplayProtocolMessage.this.processData();
                }
            });
        }

        /**
         * No-op by default, so messages that only signal something, such as a device settings
         * request, do nothing on receipt.
         */
        protected void processData() {
        }

        @Override
        protected String getDeviceName() {
            return ICDevice.getUserDefinedName();
        }

        @Override
        protected int getProtocolVersion() {
            // The version is hard-coded to 3, the same number as PROTOCOL_VERSION, so changing one
            // without the other leaves them out of step.
            return 3;
        }

        @Override
        protected String getProtocolVersionErrorEventName() {
            return PROTOCOL_VERSION_ERROR_EVENT;
        }
    }

    /**
     * Carries the company and display device as nested JSON built from their map representations,
     * plus the sender's session key and user id, so the receiver can take over the sender's
     * session.
     */
    public static class SettingsMessage extends KitchenDisplayProtocolMessage {
        protected static final String COMPANY_ENTITY_KEY = "company";
        protected static final String KITCHEN_DISPLAY_DEVICE_ENTITY_KEY = "kitchenDisplayDevice";
        private static final String SESSION_KEY_KEY = "sessionKey";
        private static final String SESSION_USER_ID_KEY = "sessionUserId";

        public SettingsMessage() {
        }

        public SettingsMessage(String str) throws JSONException {
            super(str);
        }

        /**
         * Either entity may be null and is then simply left out. The session key and user id are
         * always added from the current UserSession.
         */
        public SettingsMessage(DBCompany company, DBKitchenDisplayDevice device) throws JSONException {
            if (company != null) {
                put(COMPANY_ENTITY_KEY, new JSONObject(company.toMapRepresentation()));
            }
            if (device != null) {
                put(KITCHEN_DISPLAY_DEVICE_ENTITY_KEY, new JSONObject(device.toMapRepresentation()));
            }
            put(SESSION_KEY_KEY, UserSession.getInstance().getSessionKey());
            put(SESSION_USER_ID_KEY, UserSession.getInstance().getCurrentUserId());
        }

        @Override
        protected void processData() {
            JSONObject companyJson = null;
            JSONObject deviceJson = null;
            try {
                // If the entry is absent or can't be parsed as an object, the exception leaves
                // companyJson null and the company step below is skipped.
                companyJson = new JSONObject(optString(COMPANY_ENTITY_KEY));
            } catch (JSONException ignored) {
            }
            try {
                deviceJson = new JSONObject(optString(KITCHEN_DISPLAY_DEVICE_ENTITY_KEY));
            } catch (JSONException ignored) {
            }
            String sessionKey = optString(SESSION_KEY_KEY);
            // Both replacements run in one transaction. Any exception is swallowed and skips
            // setTransactionSuccessful, so endTransaction rolls back every write made up to that
            // point.
            ActiveAndroid.beginTransaction();
            try {
                if (companyJson != null) {
                    // optInt yields 0 when the id is missing, and that 0 then becomes the current
                    // company id.
                    Integer companyId = companyJson.optInt("id");
                    Integer sessionUserId = optInt(SESSION_USER_ID_KEY);
                    // All stored companies are deleted first, so after a commit only the received
                    // company remains.
                    new Delete().from(DBCompany.class).execute();
                    DBCompany company = new DBCompany();
                    try {
                        company.mapPropertyValuesFromJSON(companyJson);
                    } catch (ParseException | IllegalAccessException ignored) {
                    }
                    company.saveWithoutRelations();
                    // The session is opened, its ids set and SESSION_OPEN_EVENT broadcast before
                    // the transaction commits. A later rollback undoes the database writes but not
                    // these session changes.
                    UserSession.getInstance().forceOpen(sessionKey);
                    UserSession.getInstance().setCurrentCompanyId(companyId);
                    UserSession.getInstance().setCurrentUserId(sessionUserId);
                    BroadcastManager.sendBroadcast(new Intent(UserSession.SESSION_OPEN_EVENT));
                }
                if (deviceJson != null) {
                    DBKitchenDisplayDevice device = new DBKitchenDisplayDevice();
                    try {
                        device.mapPropertyValuesFromJSON(deviceJson);
                    } catch (ParseException | IllegalAccessException ignored) {
                    }
                    // The stored device is replaced only by a newer one
                    DBKitchenDisplayDevice currentDevice = DBKitchenDisplayDevice.currentDisplayDevice();
                    // A null stored date counts as older, so an undated stored device is always
                    // replaced.
                    if (currentDevice.modifiedDate == null || currentDevice.modifiedDate.before(device.modifiedDate)) {
                        new Delete().from(DBKitchenDisplayDevice.class).execute();
                        // The IP address from NetworkHelper replaces any value the JSON mapping
                        // set.
                        device.setIpAddress(NetworkHelper.getIPAddress(true));
                        device.saveWithoutRelations();
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                ActiveAndroid.endTransaction();
                // Change broadcasts go out after the transaction ends, whether it committed or
                // rolled back, for each entity that was present in the message.
                if (companyJson != null) {
                    IntentBuilder.dataDidChange(DBCompany.class).broadcast();
                }
                if (deviceJson != null) {
                    IntentBuilder.dataDidChange(DBKitchenDisplayDevice.class).broadcast();
                }
            }
        }
    }

    /**
     * Sent with only the device entity. On receipt it upserts that single device, keyed by its
     * ipAddress, instead of replacing every stored device, and keeps the result in mDevice.
     */
    public static class DeviceSettingsMessage extends SettingsMessage {
        private DBKitchenDisplayDevice mDevice;

        public DeviceSettingsMessage() {
        }

        public DeviceSettingsMessage(String str) throws JSONException {
            super(str);
        }

        public DeviceSettingsMessage(DBKitchenDisplayDevice device) throws JSONException {
            super(null, device);
        }

        /**
         * Null until processData has run on a received message; building the message from a device
         * does not set it.
         */
        public DBKitchenDisplayDevice getDevice() {
            return this.mDevice;
        }

        @Override
        protected void processData() {
            JSONObject deviceJson;
            try {
                deviceJson = new JSONObject(optString(SettingsMessage.KITCHEN_DISPLAY_DEVICE_ENTITY_KEY));
            } catch (JSONException ignored) {
                deviceJson = null;
            }
            ActiveAndroid.beginTransaction();
            String ipAddress = "";
            if (deviceJson != null) {
                try {
                    try {
                        // The same ipAddress value is the lookup key and is also put on every
                        // change broadcast below, even when saving fails.
                        ipAddress = deviceJson.optString("ipAddress", "");
                        this.mDevice = DBKitchenDisplayDevice.getDeviceWithAddress(ipAddress);
                        if (this.mDevice == null) {
                            this.mDevice = new DBKitchenDisplayDevice();
                        }
                        try {
                            this.mDevice.mapPropertyValuesFromJSON(deviceJson);
                        } catch (ParseException | IllegalAccessException ignored) {
                        }
                        this.mDevice.saveWithoutRelations();
                    } catch (Exception ignored) {
                        // On an Exception the transaction ends without being marked successful, so
                        // the save is rolled back, yet listeners are still notified.
                        ActiveAndroid.endTransaction();
                        IntentBuilder.dataDidChange(DBKitchenDisplayDevice.class).putExtra("ipAddress", ipAddress).broadcast();
                        return;
                    }
                } catch (Throwable th) {
                    // Any other Throwable gets the same rollback and broadcast and is then
                    // rethrown.
                    ActiveAndroid.endTransaction();
                    IntentBuilder.dataDidChange(DBKitchenDisplayDevice.class).putExtra("ipAddress", ipAddress).broadcast();
                    throw th;
                }
            }
            // Also reached when deviceJson is null, which commits an empty transaction and still
            // broadcasts a change.
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
            IntentBuilder.dataDidChange(DBKitchenDisplayDevice.class).putExtra("ipAddress", ipAddress).broadcast();
        }
    }

    public static class DeviceSettingsRequestMessage extends KitchenDisplayProtocolMessage {
        public DeviceSettingsRequestMessage() {
        }

        public DeviceSettingsRequestMessage(String str) throws JSONException {
            super(str);
        }
    }

    /**
     * The list constructor serialises each OrderInfo with toJson under ORDER_INFOS_KEY, and
     * processData parses them back into getOrderInfos.
     */
    public static class OrderListMessage extends KitchenDisplayProtocolMessage implements Serializable {
        private static final String ORDER_INFOS_KEY = "ORDER_INFOS_KEY";
        private List<OrderInfo> mOrderInfos;

        public OrderListMessage() {
        }

        public OrderListMessage(String str) throws JSONException {
            super(str);
        }

        /**
         * An empty list still puts an empty array. The no-argument constructor leaves the key out,
         * so receiving that message adds nothing.
         */
        public OrderListMessage(List<OrderInfo> list) throws JSONException {
            JSONArray orderInfosJson = new JSONArray();
            for (OrderInfo orderInfo : list) {
                orderInfosJson.put(orderInfo.toJson());
            }
            putOpt(ORDER_INFOS_KEY, orderInfosJson);
        }

        /**
         * Created lazily so callers never get null, even before processData runs or when the array
         * is absent.
         */
        public List<OrderInfo> getOrderInfos() {
            if (this.mOrderInfos == null) {
                this.mOrderInfos = new ArrayList<>();
            }
            return this.mOrderInfos;
        }

        @Override
        protected void processData() {
            JSONArray orderInfosJson = optJSONArray(ORDER_INFOS_KEY);
            if (orderInfosJson == null) {
                return;
            }
            // Entries that are not JSON objects are skipped. Parsed orders are appended to any
            // already in the list.
            for (int i = 0; i < orderInfosJson.length(); i++) {
                JSONObject orderInfoJson = orderInfosJson.optJSONObject(i);
                if (orderInfoJson != null) {
                    getOrderInfos().add(new OrderInfo(orderInfoJson));
                }
            }
        }
    }

    /**
     * The opening message of each connection: the request field tells the server whether the
     * client wants the order stream or will send its device settings. Checkout-capable apps add
     * their device name as the register name.
     */
    public static class HandshakeMessage extends KitchenDisplayProtocolMessage {
        private static final String COMPANY_ID_KEY = "companyId";
        private static final String REGISTER_NAME_KEY = "registerName";
        private static final String REQUEST_FIELD_NAME = "request";

        public enum Request {
            ORDER_LIST,
            DEVICE_SETTINGS
        }

        public Request getRequest() throws JSONException {
            // getString throws JSONException when the field is absent, and valueOf throws
            // IllegalArgumentException for an unknown name.
            return Request.valueOf(getString(REQUEST_FIELD_NAME));
        }

        public String getRegisterName() {
            return optString(REGISTER_NAME_KEY, "Unknown register");
        }

        public void setRequest(Request request) throws JSONException {
            put(REQUEST_FIELD_NAME, request.name());
        }

        public HandshakeMessage() {
            if (Settings.isCheckoutCapableAppConfig()) {
                try {
                    put(REGISTER_NAME_KEY, ICDevice.getUserDefinedName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public HandshakeMessage(String str) throws JSONException {
            super(str);
            // After parsing received text, a checkout-capable receiver overwrites registerName
            // with its own name, so getRegisterName then returns the local name rather than the
            // sender's.
            if (Settings.isCheckoutCapableAppConfig()) {
                put(REGISTER_NAME_KEY, ICDevice.getUserDefinedName());
            }
        }

        public HandshakeMessage(int companyId) throws JSONException {
            put(COMPANY_ID_KEY, companyId);
            if (Settings.isCheckoutCapableAppConfig()) {
                put(REGISTER_NAME_KEY, ICDevice.getUserDefinedName());
            }
        }
    }

    /**
     * processData copies the error text into mError; until then getError returns null.
     */
    public static class ErrorMessage extends KitchenDisplayProtocolMessage {
        private static final String ERROR_KEY = "error";
        private String mError;

        public String getError() {
            return this.mError;
        }

        public ErrorMessage() {
        }

        public ErrorMessage(String str) throws JSONException {
            super(str);
        }

        /**
         * A null exception leaves the message without an error entry.
         */
        public ErrorMessage(Exception exc) throws JSONException {
            if (exc == null) {
                return;
            }
            putOpt(ERROR_KEY, exc.getMessage());
        }

        @Override
        protected void processData() {
            this.mError = optString(ERROR_KEY);
        }
    }
}
