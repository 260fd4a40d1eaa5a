/*
 * Defines the JSON messages that devices of one company exchange to keep check-ins, appointments,
 * orders on hold, entity locks, restaurant tables, form fields and session settings in sync. Every
 * message extends a shared base that reports the protocol version, device name and version-error
 * event. Company-scoped messages write the current company id when sent and reject any other id
 * when parsed. createMessageForEntityList picks a list message from the first entity's type. On
 * receipt, each message's onReceive writes its payload into the local database through
 * SyncableEntity helpers, records what it stored in an ObjectListMessage's list where it has one,
 * and broadcasts data-change intents for the affected model classes.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.common.base.Objects;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Settings;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every message type as a static nested class; PROTOCOL_VERSION reaches all of them through
 * the hook in LocalSyncProtocolMessage.
 */
public class LocalSyncProtocol extends ICCommunicationProtocol {
    private static final int PROTOCOL_VERSION = 32;
    /**
     * Returned from getProtocolVersionErrorEventName, so it is the name ICProtocolMessage receives
     * for version mismatches of this protocol.
     */
    public final static String PROTOCOL_VERSION_ERROR_EVENT = "LS_PROTOCOL_VERSION_ERROR_EVENT";

    /**
     * Chooses the message class from the runtime type of the first element only; later elements
     * are passed along without a type check. For example, a list starting with a DBOrder yields an
     * OrderOnHoldListMessage and one starting with a DBRestaurantObject yields a
     * RestaurantTablesListMessage. An empty list, or a first element of any other type, throws a
     * plain Exception, so callers must catch it.
     */
    public static ObjectListMessage createMessageForEntityList(List<SyncableEntity> objects) throws Exception {
        if (objects.isEmpty()) {
            throw new Exception("Entity list is empty");
        }
        SyncableEntity syncableEntity = objects.get(0);
        if (syncableEntity instanceof DBWalkInCustomer) {
            return new CheckInListMessage(objects);
        }
        if (syncableEntity instanceof DBOrder) {
            return new OrderOnHoldListMessage(objects);
        }
        if (syncableEntity instanceof DBRestaurantObject) {
            return new RestaurantTablesListMessage(objects);
        }
        throw new Exception("Entity type is not supported");
    }

    /**
     * Common root supplying the three values ICProtocolMessage asks for through overridden hooks.
     * The no-argument constructor is used for outgoing messages; the string constructor parses an
     * incoming one.
     */
    abstract static class LocalSyncProtocolMessage extends ICProtocolMessage {
        public LocalSyncProtocolMessage() {
            super();
        }

        public LocalSyncProtocolMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        @Override
        protected int getProtocolVersion() {
            return PROTOCOL_VERSION;
        }

        @Override
        protected String getDeviceName() {
            // The device name sent is the user-defined one from ICDevice, so two devices with the
            // same user-defined name report the same name here.
            return ICDevice.getUserDefinedName();
        }

        @Override
        protected String getProtocolVersionErrorEventName() {
            return PROTOCOL_VERSION_ERROR_EVENT;
        }
    }

    /**
     * Scopes a message to one company: the sender stamps its current company id, and the
     * receiver's parsing constructor refuses a message carrying any other id.
     */
    abstract static class CompanyRelatedLocalSyncMessage extends LocalSyncProtocolMessage {
        public final static String COMPANY_ID_FIELD_NAME = "companyId";

        CompanyRelatedLocalSyncMessage() {
            super();
        }

        CompanyRelatedLocalSyncMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
            // getInt throws JSONException when the field is absent, so a message without companyId
            // fails in the constructor just like a mismatching one. Example: current company 7,
            // received 9 gives a JSONException naming company 9.
            int companyId = getInt(COMPANY_ID_FIELD_NAME);
            if (companyId != UserSession.getInstance().getCurrentCompanyId()) {
                throw new JSONException(String.format("Message received has been sent from another company (%s)", companyId));
            }
        }

        @Override
        public void onSend() throws Exception {
            // super.onSend runs first so the base class fills its own fields before the company id
            // is added.
            super.onSend();

            put(COMPANY_ID_FIELD_NAME, UserSession.getInstance().getCurrentCompanyId());
        }
    }

    /**
     * Carries a Request kind plus an optional payload of any JSON value; the company check comes
     * from CompanyRelatedLocalSyncMessage.
     */
    public static class HelloMessage extends CompanyRelatedLocalSyncMessage {
        static final String REQUEST_FIELD_NAME = "request";
        static final String DATA_FIELD_NAME = "data";

        static final String ORDER_LOCK_ORDER_MID_KEY = "mid";
        static final String ORDER_LOCK_DEVICE_KEY = "device";

        public enum Request {
            ListOfServerObjects,
            ChangesFromClient,
            OrderLock,
            OrderUnlock,
            CheckForCustomersAppointments,
            EmployeeWaitTime,
        }

        /**
         * Set by the sender before onSend, or filled by onReceive from the data field; stays null
         * when the message carried no data.
         */
        Object data;
        public Object getData() {
            return data;
        }
        public void setData(Object data) {
            this.data = data;
        }

        public Request getRequest() throws JSONException {
            String requestName = getString(REQUEST_FIELD_NAME);
            // valueOf throws IllegalArgumentException for a name that is not one of the Request
            // constants, and getString throws JSONException when the field is missing, so the
            // request must be set before the message is sent.
            return Request.valueOf(requestName);
        }

        public void setRequest(Request request) throws JSONException {
            put(REQUEST_FIELD_NAME, request.name());
        }

        HelloMessage() {
            super();
        }

        public HelloMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        @Override
        public void onSend() throws Exception {
            super.onSend();

            Object data = this.getData();
            // A null payload is left out instead of being written, so the receiver's has check
            // sees no data field and keeps data null.
            if (data != null) {
                put(DATA_FIELD_NAME, data);
            }
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            if (has(DATA_FIELD_NAME)) {
                data = get(DATA_FIELD_NAME);
            }
        }
    }

    /**
     * Sends the session key, company, walk-in, current employee, service providers, schedules and
     * services in one message, and on receipt installs them on the main thread.
     */
    public static class SettingsMessage extends LocalSyncProtocolMessage {
        protected static final String SESSION_KEY = "SESSION_KEY";
        protected static final String WALK_IN_ENTITY_KEY = "walkin";
        protected static final String COMPANY_ENTITY_KEY = "company";
        public static final String EMPLOYEE_KEY = "employeeKey";
        public static final String SERVICE_PROVIDERS_KEY = "SERVICE_PROVIDERS";
        public static final String EMPLOYEE_SCHEDULES_KEY = "EMPLOYEE_SCHEDULES_KEY";
        public static final String SERVICES_KEY = "SERVICES_KEY";

        public SettingsMessage() {
            super();
        }

        public SettingsMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        /**
         * Each single entity is written only when non-null, as a JSON object built from its map
         * representation; the three lists go through serializeEntities under their own keys.
         */
        public SettingsMessage(DBCompany company,
                               DBWalkIn walkIn,
                               String sessionKey,
                               DBEmployee currentEmployee,
                               List<DBEmployee> serviceProviders,
                               List<DBEmployeeSchedule> employeeSchedules,
                               List<DBProductService> services) throws JSONException {
            super();

            if (sessionKey != null) {
                this.put(SESSION_KEY, sessionKey);
            }
            if (company != null) {
                this.put(COMPANY_ENTITY_KEY, new JSONObject(company.toMapRepresentation()));
            }
            if (walkIn != null) {
                this.put(WALK_IN_ENTITY_KEY, new JSONObject(walkIn.toMapRepresentation()));
            }
            if (currentEmployee != null) {
                this.put(EMPLOYEE_KEY, new JSONObject(currentEmployee.toMapRepresentation()));
            }
            this.serializeEntities(SERVICE_PROVIDERS_KEY, serviceProviders);
            this.serializeEntities(SERVICES_KEY, services);
            this.serializeEntities(EMPLOYEE_SCHEDULES_KEY, employeeSchedules);

            LogManager.log("SettingsMessage created: session %s", sessionKey);
        }

        /**
         * Runs on the main thread, called from onReceive. Steps run in a fixed order: session,
         * company id and company, walk-in, the three entity lists, the current employee, and
         * finally the change broadcasts. Each step catches and logs its own exception, so one
         * malformed section does not stop the ones after it.
         */
        protected void processData() {
            String sessionKey = optString(SESSION_KEY);
            LogManager.log("SettingsMessage received: session %s", sessionKey);

            // A new session needs a non-empty key that differs from the current one. Example:
            // current key A, received B closes the open session and opens B; received A or an
            // empty key leaves the session as it is.
            boolean isNewSession = !TextUtils.isEmpty(sessionKey) &&
                    !Objects.equal(UserSession.getInstance().getSessionKey(), sessionKey);
            if (isNewSession) {
                // close existing session if any
                if (UserSession.getInstance().isOpened()) {
                    UserSession.getInstance().close();
                }
                // open new session
                UserSession.getInstance().open(sessionKey);
            }

            JSONObject companyJson = null;
            try {
                // Sub-objects are read back as strings and parsed again; a malformed one is logged
                // and then treated as absent.
                String companyStringData = optString(COMPANY_ENTITY_KEY);
                if (!TextUtils.isEmpty(companyStringData)) {
                    companyJson = new JSONObject(companyStringData);
                }
            } catch (JSONException jex) {
                LogManager.log(jex);
            }

            JSONObject walkInJson = null;
            try {
                String walkInEntityStringData = optString(WALK_IN_ENTITY_KEY);
                if (!TextUtils.isEmpty(walkInEntityStringData)) {
                    walkInJson = new JSONObject(walkInEntityStringData);
                }
            } catch (JSONException jex) {
                LogManager.log(jex);
            }

            JSONObject employeeKeyJson = null;
            try {
                String employeeKeyStringData = optString(EMPLOYEE_KEY);
                if (!TextUtils.isEmpty(employeeKeyStringData)) {
                    employeeKeyJson = new JSONObject(employeeKeyStringData);
                }
            } catch (JSONException jex) {
                LogManager.log(jex);
            }

            if (companyJson != null) {
                try {
                    // optInt returns 0 when id is missing. The company id is stored before the
                    // company row and the lists are replaced.
                    Integer companyId = companyJson.optInt("id");
                    UserSession.getInstance().setCurrentCompanyId(companyId);
                    SyncableEntity.replaceFromJSON(DBCompany.class, companyJson);
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }

            if (walkInJson != null) {
                try {
                    SyncableEntity.replaceFromJSON(DBWalkIn.class, walkInJson);
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }

            try {
                // isNewSession is passed to parseEntitiesList for each of the three lists, which
                // are parsed independently.
                parseEntitiesList(SERVICE_PROVIDERS_KEY, DBEmployee.class, isNewSession);
            } catch (Exception ex) {
                LogManager.log(ex);
            }

            try {
                parseEntitiesList(EMPLOYEE_SCHEDULES_KEY, DBEmployeeSchedule.class, isNewSession);
            } catch (Exception ex) {
                LogManager.log(ex);
            }

            try {
                parseEntitiesList(SERVICES_KEY, DBProductService.class, isNewSession);
            } catch (Exception ex) {
                LogManager.log(ex);
            }

            // Runs after the three lists, so this is the last write of the current employee in
            // processData; its id then becomes the current user id.
            if (employeeKeyJson != null) {
                try {
                    DBEmployee employee = SyncableEntity.replaceFromJSON(DBEmployee.class, employeeKeyJson);
                    UserSession.getInstance().setCurrentUserId(employee.id);
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }

            // Broadcasts go out only for the company and walk-in, and only when they were present;
            // the lists and the employee trigger none here.
            if (companyJson != null) {
                IntentBuilder.dataDidChange(DBCompany.class).broadcast();
            }

            if (walkInJson != null) {
                IntentBuilder.dataDidChange(DBWalkIn.class).broadcast();
            }
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            final AtomicBoolean hasDataToProcess = new AtomicBoolean(true);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        processData();
                    } finally {
                        synchronized (hasDataToProcess) {
                            hasDataToProcess.set(false);
                            hasDataToProcess.notify();
                        }
                    }
                }
            });

            synchronized (hasDataToProcess) {
                while (hasDataToProcess.get()) {
                    try {
                        // An interrupt is swallowed and the loop keeps waiting as long as the flag
                        // is still set.
                        hasDataToProcess.wait();
                    } catch (InterruptedException ex) { /* DO NOTHING */ }
                }
            }
        }
    }

    /**
     * Stores received entity locks and lists each stored lock in the replaced list.
     */
    public static class EntityLockListMessage extends ObjectListMessage {
        public EntityLockListMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        EntityLockListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objectList = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < objectList.length(); ++i) {
                JSONObject jsonObj = objectList.getJSONObject(i);
                // Empty JSON objects in the list are skipped without error.
                if (jsonObj.length() == 0) {
                    continue;
                }

                // getLong throws if entityMid is missing. Existing locks for the entity are
                // deleted first, so after this step the received lock is the only one stored for
                // that entity by this message.
                Long entityMid = jsonObj.getLong("entityMid");
                new Delete().from(DBEntityLock.class).where("entityMid = ?", entityMid).execute();

                DBEntityLock lock = SyncableEntity.replaceFromJSON(DBEntityLock.class, jsonObj);
                LogManager.log("Order lock received: %s", lock);

                getObjectListReplaced().add(lock);
            }
        }
    }

    /**
     * Answers a lock request for one order with whether the lock is allowed and a message text.
     */
    public static class OrderLockResponseMessage extends CompanyRelatedLocalSyncMessage {
        static final String ORDER_MID_FIELD_NAME = "orderMid";
        static final String LOCK_ALLOWED_FIELD_NAME = "isLockAllowed";
        static final String MESSAGE_FIELD_NAME = "message";

        Long orderMid;

        public Long getOrderMid() {
            return orderMid;
        }

        boolean isLockAllowed;

        public boolean isLockAllowed() {
            return isLockAllowed;
        }

        String message;

        public String getMessage() {
            return message;
        }

        public OrderLockResponseMessage(Long orderMid, boolean isLockAllowed, String message) {
            super();
            this.orderMid = orderMid;
            this.isLockAllowed = isLockAllowed;
            this.message = message;
        }

        public OrderLockResponseMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        @Override
        public void onSend() throws Exception {
            super.onSend();

            put(ORDER_MID_FIELD_NAME, orderMid);
            put(LOCK_ALLOWED_FIELD_NAME, isLockAllowed);
            put(MESSAGE_FIELD_NAME, message);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // All three fields are required on receipt; a missing one makes getLong, getBoolean or
            // getString throw JSONException.
            orderMid = getLong(ORDER_MID_FIELD_NAME);
            isLockAllowed = getBoolean(LOCK_ALLOWED_FIELD_NAME);
            message = getString(MESSAGE_FIELD_NAME);
        }
    }

    /**
     * Base for messages that carry a list of entities under the objects key.
     */
    abstract static class ObjectListMessage extends CompanyRelatedLocalSyncMessage {
        static final String OBJECT_LIST_KEY = "objects";

        /**
         * Filled only by subclasses' onReceive with the entities they stored or built, in
         * processing order; callers read it after receipt. A fresh empty list is created for every
         * instance.
         */
        private List<SyncableEntity> mObjectListReplaced = new ArrayList<>();
        List<SyncableEntity> getObjectListReplaced() {
            return mObjectListReplaced;
        }

        public ObjectListMessage() {
            super();
        }

        public ObjectListMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        /**
         * Wraps the single entity in a one-element list so it travels under the same objects key
         * as a list would.
         */
        public ObjectListMessage(SyncableEntity object) throws JSONException {
            super();

            List<SyncableEntity> objectList = new ArrayList<>();
            objectList.add(object);

            serializeEntities(OBJECT_LIST_KEY, objectList);
        }

        ObjectListMessage(List<? extends SyncableEntity> objectList) throws JSONException {
            super();

            serializeEntities(OBJECT_LIST_KEY, objectList);
        }
    }

    /**
     * Returns a customer's appointments as DBBooking objects in the replaced list.
     */
    public static class CheckAppointmentsResponseMessage extends ObjectListMessage {

        public CheckAppointmentsResponseMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        CheckAppointmentsResponseMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray objectList = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < objectList.length(); ++i) {
                JSONObject jsonObj = objectList.getJSONObject(i);
                if (jsonObj.length() == 0) {
                    continue;
                }

                // Built with mapPropertyValuesFromJSON on a new DBBooking, not with
                // replaceFromJSON as the other list messages use.
                DBBooking booking = new DBBooking();
                booking.mapPropertyValuesFromJSON(jsonObj);

                LogManager.log("Customer appointment received: %s", booking);

                getObjectListReplaced().add(booking);
            }
        }
    }

    /**
     * Stores received check-ins, first handing each customer's earlier check-ins to
     * deleteCustomerCheckIns.
     */
    public static class CheckInListMessage extends ObjectListMessage {
        public final static String APPOINTMENT_MOBILE_ID_KEY = "appointmentMId";

        public CheckInListMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        CheckInListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray checkInList = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < checkInList.length(); i++) {
                JSONObject jsonObj = checkInList.getJSONObject(i);
                if (jsonObj.length() == 0) {
                    continue;
                }

                // optString gives an empty string when customerData is absent, and org.json
                // rejects an empty string, so the receive fails with JSONException; a present but
                // empty object fails with the explicit exception below.
                final String customerData = jsonObj.optString("customerData");
                JSONObject customerDataJson = new JSONObject(customerData);
                if (customerDataJson.length() == 0) {
                    throw new Exception("No customer data in check-in object");
                }

                DBCustomer customer = new DBCustomer();
                customer.mapPropertyValuesFromJSON(customerDataJson);
                LogManager.log("Customer received in check-in: %s", customer);

                // isNull is true both for a missing key and for an explicit JSON null, so either
                // gives a null appointment id.
                Long appointmentMobileId = jsonObj.isNull(APPOINTMENT_MOBILE_ID_KEY)
                    ? null
                    : jsonObj.optLong(APPOINTMENT_MOBILE_ID_KEY);

                if (appointmentMobileId != null) {
                    LogManager.log("AppointmentMId received in check-in: %d", appointmentMobileId);
                }

                // Whatever deleteCustomerCheckIns returns for this customer and appointment id is
                // added to the replaced list ahead of the new check-in.
                getObjectListReplaced().addAll(DBWalkInCustomer.deleteCustomerCheckIns(customer, appointmentMobileId));

                DBWalkInCustomer checkIn = SyncableEntity.replaceFromJSON(DBWalkInCustomer.class, jsonObj, false);
                LogManager.log("Check-in received: %s", checkIn);

                getObjectListReplaced().add(checkIn);
            }
            // Sent once per message and keyed on the array length, so it fires even when every
            // entry was empty.
            if (checkInList.length() > 0) {
                IntentBuilder.dataDidChange(DBWalkInCustomer.class).broadcast();
            }
        }
    }

    /**
     * Stores received restaurant tables and broadcasts one change for the whole list.
     */
    public static class RestaurantTablesListMessage extends ObjectListMessage {

        public RestaurantTablesListMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        RestaurantTablesListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            JSONArray restaurantObjectList = getJSONArray(OBJECT_LIST_KEY);
            for (int i = 0; i < restaurantObjectList.length(); i++) {
                JSONObject jsonObj = restaurantObjectList.getJSONObject(i);
                if (jsonObj.length() == 0) {
                    continue;
                }

                DBRestaurantObject table = SyncableEntity.replaceFromJSON(DBRestaurantObject.class, jsonObj);
                LogManager.log("Restaurant table received: %s", jsonObj);

                getObjectListReplaced().add(table);
            }
            if (restaurantObjectList.length() > 0) {
                IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
            }
        }
    }

    /**
     * Merges orders on hold from another device, including taxes, tips, items with their
     * sub-records, payments, card token and customer, inside one database transaction.
     */
    public static class OrderOnHoldListMessage extends ObjectListMessage {
        /**
         * Model classes touched during one saveObjects call; the LinkedHashSet drops duplicates
         * and keeps first-seen order, so DBOrder, when present, is broadcast first.
         */
        private LinkedHashSet<Class<? extends SyncableEntity>> mChangedDataClasses = new LinkedHashSet<>();

        public OrderOnHoldListMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        OrderOnHoldListMessage(List<? extends SyncableEntity> entities) throws JSONException {
            super(entities);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            long startTime = System.nanoTime();

            // All orders in the message share one transaction; if saveObjects throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back every order of
            // this message.
            ActiveAndroid.beginTransaction();
            try {
                saveObjects();
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }

            // Elapsed nanoseconds are divided by 1e6 and truncated, so 2,500,000 ns is logged as 2
            // ms.
            LogManager.log(String.format(Locale.US,
                    "+++ Receiving time: %d ms",
                    (long) ((System.nanoTime() - startTime) / 1e6))
            );
        }

        /**
         * Per order, skips it when it is being edited here, locked by this device, or already
         * finalized locally; otherwise replaces the order and reconciles its children, then
         * broadcasts each changed class once.
         */
        private void saveObjects() throws Exception {
            JSONArray orderList = getJSONArray(OBJECT_LIST_KEY);

            // Cleared first so a second receive on the same instance does not broadcast classes
            // from an earlier call.
            mChangedDataClasses.clear();

            LogManager.log("Receiving %d orders", orderList.length());
            for (int i = 0; i < orderList.length(); i++) {
                JSONObject jsonObj = orderList.getJSONObject(i);

                // optString and optLong return an empty string and 0 for missing fields, and those
                // values are then used as the ids below.
                String temporaryOrderId = jsonObj.optString("temporaryOrderId");
                String currentEditedOrderTmpId = Settings.getString(DBOrder.CURRENT_TRANSACTION_ID);
                Long orderMobileId = jsonObj.optLong("mobileId");

                // An order whose temporary id equals the one stored under CURRENT_TRANSACTION_ID
                // is skipped entirely.
                if (temporaryOrderId.equals(currentEditedOrderTmpId)) {
                    LogManager.log("Order mid: %s, tmpid %s is currently editing, skipping arrived changes", orderMobileId, temporaryOrderId);
                    continue;
                }

                DBEntityLock lock = DBEntityLock.getLockInfoForEntity(orderMobileId);
                if (lock != null && lock.isOwnedByThisDevice()) {
                    LogManager.log("This device keeps the original version of order mid %d, skipping arrived changes", orderMobileId);
                    continue;
                }

                DBOrder order = SyncableEntity.findByField(DBOrder.class, "mobileId", orderMobileId);

                LogManager.log("Order arrived, mId: %s", orderMobileId);

                if (order != null) {
                    LogManager.log("Arrived order found: %s", order.getDebugDescription());

                    // A finalized local order only takes refunded quantities from the arrived
                    // items; nothing else of it is replaced.
                    if (order.isFinalized()) {
                        updateOrderRefundQuantityIfNeeded(jsonObj.optJSONArray("items"));
                        LogManager.log("Order %s already finalized, skipping arrived changes", order);
                        continue;
                    }
                }

                // The order is stored and listed before the company check below, so an order of
                // another company is still saved and reported; only its children are skipped.
                DBOrder arrivedOrder = SyncableEntity.replaceFromJSON(DBOrder.class, jsonObj, false);
                getObjectListReplaced().add(arrivedOrder);
                mChangedDataClasses.add(DBOrder.class);

                LogManager.log("Order received: %s", arrivedOrder.getDebugDescription());

                int currentCompanyId = UserSession.getInstance().getCurrentCompanyId();
                if (arrivedOrder.companyId != currentCompanyId) {
                    LogManager.log("Order %s belongs to company %d, not applicable to current company %d, skipping", arrivedOrder, arrivedOrder.companyId, currentCompanyId);
                    continue;
                }

                // getJSONArray makes orderTaxes, orderTips, items and payments required; a missing
                // one throws and rolls back the whole message.
                replaceOrderChildrenFromJSON(DBOrderTax.class, orderMobileId, jsonObj.getJSONArray("orderTaxes"));
                replaceOrderChildrenFromJSON(DBTip.class, orderMobileId, jsonObj.getJSONArray("orderTips"));

                // Holds the items stored for this order before the message; each received item is
                // removed from it in the loop, and whatever remains afterwards is deleted.
                List<DBOrderItem> receivedOrderItems = new Select().from(DBOrderItem.class).where("orderMobileId = ?", orderMobileId).execute();
                JSONArray itemsJsonArray = jsonObj.getJSONArray("items");

                if (itemsJsonArray.length() > 0) {
                    mChangedDataClasses.add(DBOrderItem.class);
                }

                for (int j = 0; j < itemsJsonArray.length(); j++) {
                    JSONObject itemObj = itemsJsonArray.getJSONObject(j);
                    DBOrderItem item = SyncableEntity.replaceFromJSON(DBOrderItem.class, itemObj, false);

                    // Discounts are reconciled only when the key is present; without it the stored
                    // discounts are kept and just reloaded.
                    if (itemObj.has("orderDiscounts")) {
                        JSONArray discountsJsonArray = itemObj.getJSONArray("orderDiscounts");
                        LogManager.log("Order item discounts received: %d", discountsJsonArray.length());
                        replaceOrderAndOrderItemChildrenFromJSON(DBOrderDiscount.class, orderMobileId, item.mobileId, discountsJsonArray);
                    }
                    item.reloadOrderDiscounts();

                    // The gift card and membership links are cleared before any received ones are
                    // stored, so an item without these keys ends up with none set.
                    item.setGiftCard(null);
                    if (itemObj.has("giftCard")) {
                        JSONObject giftCardObj = itemObj.getJSONObject("giftCard");
                        SyncableEntity.replaceFromJSON(DBGiftCard.class, giftCardObj, false);
                    }

                    item.setMembershipActivation(null);
                    if (itemObj.has("membershipActivation")) {
                        JSONObject membershipActivationObj = itemObj.getJSONObject("membershipActivation");
                        SyncableEntity.replaceFromJSON(DBMembershipActivation.class, membershipActivationObj, false);
                    }

                    if (itemObj.has("menuModifiers")) {
                        JSONArray modifiersJsonArray = itemObj.getJSONArray("menuModifiers");
                        replaceOrderAndOrderItemChildrenFromJSON(DBOrderItemMenuModifier.class, orderMobileId, item.mobileId, modifiersJsonArray);
                    }
                    item.reloadModifiers();

                    // The most recent stored kitchen record for the item is deleted with its
                    // relations and dropped from the cache before the received one is stored.
                    if (itemObj.has("sentToKitchenInfo")) {
                        DBSentToKitchen oldInfo = DBSentToKitchen.findMostRecentForOrderItem(item);
                        if (oldInfo != null) {
                            oldInfo.deleteWithRelations();
                            oldInfo.removeFromCacheWithRelations();
                        }

                        JSONObject sentToKitchenInfoObj = itemObj.getJSONObject("sentToKitchenInfo");
                        SyncableEntity.replaceFromJSON(DBSentToKitchen.class, sentToKitchenInfoObj, false);
                    }

                    // Void reports and signed waivers are only added or replaced; stored ones
                    // absent from the message are kept.
                    if (itemObj.has("voidReports")) {
                        JSONArray voidReportsJsonArray = itemObj.getJSONArray("voidReports");
                        for (int k = 0; k < voidReportsJsonArray.length(); k++) {
                            JSONObject voidReport = voidReportsJsonArray.getJSONObject(k);
                            SyncableEntity.replaceFromJSON(DBVoidReport.class, voidReport, false);
                        }
                    }

                    item.reloadSignedWaivers();
                    if (itemObj.has("signedWaivers")) {
                        JSONArray waiversJsonArray = itemObj.getJSONArray("signedWaivers");
                        for (int k = 0; k < waiversJsonArray.length(); k++) {
                            JSONObject waiverJsonObj = waiversJsonArray.getJSONObject(k);
                            SyncableEntity.replaceFromJSON(DBSignedWaiver.class, waiverJsonObj, false);
                        }
                    }

                    item.reloadRefundDetails();
                    if (itemObj.has("refundDetails")) {
                        JSONObject refundDetailsObj = itemObj.getJSONObject("refundDetails");
                        SyncableEntity.replaceFromJSON(DBRefundDetails.class, refundDetailsObj, false);
                    }

                    // Taking the item off the list keeps it from the deletion pass below.
                    receivedOrderItems.remove(item);
                }

                for (DBOrderItem oldOrderItem : receivedOrderItems) {
                    oldOrderItem.deleteWithRelations();
                }

                LogManager.log("Order items received: %d", itemsJsonArray.length());

                // Payments are reconciled the same way as taxes and tips, after all items are
                // done.
                this.replaceOrderChildrenFromJSON(DBPayment.class, orderMobileId, jsonObj.getJSONArray("payments"));

                if (jsonObj.has("creditCardToken")) {
                    JSONObject creditCardTokenObj = jsonObj.getJSONObject("creditCardToken");
                    SyncableEntity.replaceFromJSON(DBCreditCardToken.class, creditCardTokenObj, false);
                }

                // Reloads the cached relations so the order reflects the children just written
                // before it is saved.
                arrivedOrder.reloadItems();
                arrivedOrder.reloadPayments();
                arrivedOrder.reloadOrderTaxes();
                arrivedOrder.reloadTips();
                arrivedOrder.reloadCreditCardToken();

                if (jsonObj.has("customer")) {
                    JSONObject customerObj = jsonObj.getJSONObject("customer");
                    DBCustomer.replaceFromJSON(DBCustomer.class, customerObj, false);
                }

                // A finalized arrived order has its modified state cleared before it is saved
                // without relations.
                if (arrivedOrder.isFinalized()) {
                    arrivedOrder.clearModifiedState();
                }
                arrivedOrder.saveWithoutRelations();
            }

            // Each class touched by any order in the message is broadcast once, in first-seen
            // order.
            for (Class<? extends SyncableEntity> cls : mChangedDataClasses) {
                IntentBuilder.dataDidChange(cls).broadcast();
            }
        }

        /**
         * Used only for orders already finalized locally. Copies a positive arrived refunded
         * quantity onto the stored item when the two differ. Example: local 1.0 and arrived 2.0
         * sets 2.0 and saves the item; an arrived 0, an item without customAttributes or an item
         * not stored locally is left alone. A null array returns at once.
         */
        private void updateOrderRefundQuantityIfNeeded(JSONArray jsonItems) throws JSONException {
            if (jsonItems == null) {
                return;
            }

            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                String customAttributesJson = jsonItem.optString("customAttributes");
                if (TextUtils.isEmpty(customAttributesJson)) {
                    continue;
                }

                DBOrderItem.OrderItemCustomAttributes customAttributes =
                        DBOrderItem.OrderItemCustomAttributes.fromJson(customAttributesJson);
                double arrivedRefundedQuantity = customAttributes.refundedQuantity;

                if (arrivedRefundedQuantity > 0) {
                    DBOrderItem existingItem = SyncableEntity.findByMobileId(DBOrderItem.class,
                            jsonItem.optLong("mobileId"));
                    if (existingItem != null) {
                        Double localRefundedQuantity = existingItem.getRefundedQuantity();
                        if (localRefundedQuantity != arrivedRefundedQuantity) {
                            LogManager.log("Item %s refunded quantity updated from %s to %s",
                                    existingItem, localRefundedQuantity, arrivedRefundedQuantity);
                            existingItem.setRefundedQuantity(arrivedRefundedQuantity);
                            existingItem.saveWithoutRelations();
                        }
                    }
                }
            }
        }

        /**
         * Reconciles one child type of an order: existing rows are loaded, each received object is
         * replaced and taken off that list by the list's equality, and the rows left are deleted.
         * Example: stored A and B, received A and C gives A rewritten, C stored and B deleted. An
         * empty array deletes all rows of that type yet adds no class to the broadcast set.
         */
        private void replaceOrderChildrenFromJSON(Class<? extends OrderChildObject> modelEntity, Long mobileIdOfOrder, JSONArray jsonObjList) throws Exception {
            LogManager.log("%s objects received: %d", modelEntity.getSimpleName(), jsonObjList.length());
            List<OrderChildObject> existingObjects = new Select().from(modelEntity).where("orderMobileId = ?", mobileIdOfOrder).execute();

            if (jsonObjList.length() > 0) {
                mChangedDataClasses.add(modelEntity);
            }

            for (int k = 0; k < jsonObjList.length(); k++) {
                JSONObject obj = jsonObjList.getJSONObject(k);
                existingObjects.remove(SyncableEntity.replaceFromJSON(modelEntity, obj, false));
            }

            for (OrderChildObject objectsToRemove : existingObjects) {
                objectsToRemove.deleteWithRelations();
            }
        }

        /**
         * Same reconciliation as replaceOrderChildrenFromJSON but limited to one item of the
         * order, and it never adds the class to the broadcast set.
         */
        private void replaceOrderAndOrderItemChildrenFromJSON(Class<? extends OrderAndOrderItemChildObject> modelEntity, Long mobileIdOfOrder, Long mobileIdOfOrderItem, JSONArray jsonObjList) throws Exception {
            LogManager.log("%s objects received: %d", modelEntity.getSimpleName(), jsonObjList.length());
            List<OrderAndOrderItemChildObject> existingObjects = new Select().from(modelEntity).where("orderMobileId = ?", mobileIdOfOrder).and("orderItemMobileId = ?", mobileIdOfOrderItem).execute();
            for (int k = 0; k < jsonObjList.length(); k++) {
                JSONObject obj = jsonObjList.getJSONObject(k);
                existingObjects.remove(SyncableEntity.replaceFromJSON(modelEntity, obj, false));
            }

            for (OrderAndOrderItemChildObject objectsToRemove : existingObjects) {
                objectsToRemove.deleteWithRelations();
            }
        }
    }

    /**
     * Carries only the base envelope fields: protocol version and device name.
     */
    public static class HandshakeMessage extends LocalSyncProtocolMessage {
        public HandshakeMessage() {}
        public HandshakeMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }
    }

    /**
     * Sends the queue wait time and, optionally, wait times per check-in; the receiver
     * rebroadcasts them as an intent.
     */
    public static class QueueWaitTimeMessage extends LocalSyncProtocolMessage {
        public final static String WAIT_TIME_KEY = "WAIT_TIME_KEY";
        public final static String CHECK_INS_WAIT_TIME = "CHECK_INS_WAIT_TIME";

        public final static String WAIT_TIME_UPDATE_ACTION = "WAIT_TIME_UPDATE_ACTION";

        public QueueWaitTimeMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        public QueueWaitTimeMessage(long waitTime,
                                    Map<String, Long> checkInIdsWithWaitTime) throws JSONException {
            super();
            put(WAIT_TIME_KEY, waitTime);
            if (checkInIdsWithWaitTime != null && !checkInIdsWithWaitTime.isEmpty()) {
                // The per-check-in map is sent as a JSON string, and only when non-null and
                // non-empty.
                put(CHECK_INS_WAIT_TIME, new JSONObject(checkInIdsWithWaitTime).toString());
            }
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            // Sent through BroadcastManager; the per-check-in string extra is set only when the
            // field arrived, since isNull is true for a missing key.
            Intent intent = new Intent(WAIT_TIME_UPDATE_ACTION);
            intent.putExtra(WAIT_TIME_KEY, getLong(WAIT_TIME_KEY));
            if (!isNull(CHECK_INS_WAIT_TIME)) {
                intent.putExtra(CHECK_INS_WAIT_TIME, getString(CHECK_INS_WAIT_TIME));
            }
            BroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Replaces all stored DBFormFieldSettings rows with the received list.
     */
    public static class SubContactFormFieldsMessage extends ObjectListMessage {
        public SubContactFormFieldsMessage(String jsonStringData) throws JSONException {
            super(jsonStringData);
        }

        public SubContactFormFieldsMessage(List<DBFormFieldSettings> objects) throws JSONException {
            super(objects);
        }

        @Override
        public void onReceive() throws Exception {
            super.onReceive();

            parseEntitiesList(OBJECT_LIST_KEY, DBFormFieldSettings.class);
        }

        /**
         * Takes two arguments, unlike the three-argument parseEntitiesList calls in
         * SettingsMessage. An absent or null key leaves the table as it is; otherwise every stored
         * row of the class is deleted before the received non-empty objects are written.
         * Exceptions are logged and not rethrown, so onReceive does not fail because of them.
         */
        protected <T extends SyncableEntity> void parseEntitiesList(String key, Class<T> modelEntityClass) {
            try {
                if (isNull(key)) {
                    return;
                }

                JSONArray jsonArray = getJSONArray(key);
                if (jsonArray != null) {
                    // clear existing records before storing the received ones
                    new Delete().from(modelEntityClass).execute();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject tipObj = jsonArray.getJSONObject(i);
                        if (tipObj.length() == 0) {
                            continue;
                        }

                        SyncableEntity entity = SyncableEntity.replaceFromJSON(modelEntityClass, tipObj);
                        LogManager.log("%s received: %s", modelEntityClass.getName(), entity);
                    }
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
    }
}
