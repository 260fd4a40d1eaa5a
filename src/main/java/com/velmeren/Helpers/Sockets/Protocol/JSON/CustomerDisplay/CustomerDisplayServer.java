/*
 * Runs a socket server that keeps one or more customer-facing displays in step with the register,
 * and turns requests from those displays into sticky broadcasts. The register drives a stack of
 * display states plus payment fields (message, tip, balance, payment method, discounts, waiver);
 * every change is stamped onto the latest OrderInfo snapshot and handed to each registered client
 * channel. Each channel runs on its own thread: it reads a handshake, and either answers a
 * one-shot request and returns, or registers itself and loops, sending settings or order updates
 * whenever the server wakes it through the channel's monitor. Server-side collections are guarded
 * by the server's lock, while per-channel pending data is guarded by that channel's own lock.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.PaymentMethodInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;
import com.velmeren.isskit.Helpers.Sockets.SocketServer;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

public class CustomerDisplayServer extends SocketServer {
    public static final String CUSTOMER_DISPLAY_SERVER_DID_START = "CUSTOMER_DISPLAY_SERVER_DID_START";
    public static final String CUSTOMER_DISPLAY_SERVER_DID_STOP = "CUSTOMER_DISPLAY_SERVER_DID_STOP";

    /**
     * Display screens; the ids are the wire values, and STOPPED is the only one with a negative
     * id.
     */
    public enum State {
        STOPPED(-1),
        SALE(0),
        PAYMENT_METHODS(1),
        TIPS(2),
        SIGNATURE(3),
        RECEIPT(4),
        MESSAGE(5),
        PAYMENT_ERROR(6),
        WAIVER(7);

        private int mId;
        State(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Linear scan over all values; any id with no match falls back to SALE, e.g. 8 gives SALE
         * while -1 gives STOPPED.
         */
        public static State stateFromId(int id) {
            for(State state : State.values()){
                if(state.getId() == id) {
                    return state;
                }
            }
            return State.SALE;
        }
    }

    /**
     * Maps each registered channel to the thread running its communication loop, so that thread
     * can be interrupted on unregister or stop; every access is inside a method synchronized on
     * the server.
     */
    private Map<ChannelToClient, Thread> mClientChannelsThreadMap = new ArrayMap<>();
    /**
     * Last snapshot built by notifyClientsOrderDidChange; it is resent on state changes and given
     * to newly registered channels, and stays null until the first order notification.
     */
    private OrderInfo mLatestOrderState;
    private static CustomerDisplayServer sInstance;

    private String mMessage;
    private String mPaymentMethod;
    private double mBalanceDue;

    private List<PaymentMethodInfo> mDiscountedPaymentMethods;

    /**
     * Volatile because channel threads read it during the handshake check while the register sets
     * it.
     */
    private volatile String mCurrentOrderMobileId;

    /**
     * The bottom entry is always SALE: the constructor pushes it, and neither popState nor
     * resetState removes the last element.
     */
    private Stack<State> mStates = new Stack<>();

    private double mTipAmount = 0;
    private TipsInfo mTipsInfo;
    private WaiverInfo mWaiverInfo;

    public String getCurrentOrderMobileId() {
        return mCurrentOrderMobileId;
    }

    /**
     * Clearing the order id also removes every sticky broadcast whose action starts with
     * CUSTOMER_DISPLAY, so replies from a finished order are not redelivered to later receivers.
     */
    public void setCurrentOrderMobileId(String currentOrderMobileId) {
        this.mCurrentOrderMobileId = currentOrderMobileId;
        if (currentOrderMobileId == null) {
            BroadcastManager.clearAllStickyBroadcastsWithPrefix("CUSTOMER_DISPLAY");
        }
    }

    /**
     * Lazily created singleton; synchronized so two callers cannot each create an instance.
     */
    public static synchronized CustomerDisplayServer getInstance() {
        if (sInstance == null) {
            sInstance = new CustomerDisplayServer();
        }

        return sInstance;
    }

    public CustomerDisplayServer() {
        mStates.push(State.SALE);
    }

    @Override
    protected int getPort() {
        return DBCustomerDisplay.getServerPort();
    }

    @Override
    protected SocketProtocolChannel createClientChannel(Socket socket) {
        return new ChannelToClient(socket, new CustomerDisplayProtocol());
    }

    @Override
    protected Intent getServerDidStartIntent() {
        return new Intent(CUSTOMER_DISPLAY_SERVER_DID_START);
    }

    @Override
    protected Intent getServerDidStopIntent() {
        return new Intent(CUSTOMER_DISPLAY_SERVER_DID_STOP);
    }

    @Override
    public void start() {
        if (!Settings.isRegisterAppConfig()) {
            return;
        }

        DBCustomerDisplay display = DBCustomerDisplay.currentDisplay();
        if (display == null) {
            Log.e("CustomerDisplSrv start", "No current DBCustomerDisplay instance");
            return;
        }

        if (!display.isEnabled) {
            Log.e("CustomerDisplSrv start", "Customer display is not enabled for the company");
            return;
        }

        super.start();
    }

    /**
     * False whenever the server is not running, even if the map still holds entries.
     */
    public synchronized boolean hasConnectedClients() {
        if (!isRunning()) {
            return false;
        }

        return mClientChannelsThreadMap.size() > 0;
    }

    /**
     * Clears tip, tip info, message, payment method and balance, but leaves the discounted payment
     * methods and waiver info unchanged.
     */
    private void resetPaymentState() {
        mTipAmount = 0;
        mTipsInfo = null;
        mMessage = null;
        mPaymentMethod = null;
        mBalanceDue = 0f;
    }

    /**
     * Message and error screens replace each other instead of stacking: with [SALE,
     * PAYMENT_METHODS, MESSAGE], an error call pops MESSAGE and pushes PAYMENT_ERROR. Repeating
     * the same kind pushes nothing new, but still resends the snapshot with the new text.
     */
    public void pushMessage(int resourceId, boolean isError) {
        mMessage = LocalizationManager.getString(resourceId);
        State newState = isError ? State.PAYMENT_ERROR : State.MESSAGE;
        State currentState = getState();
        if (newState != currentState && (currentState == State.PAYMENT_ERROR || currentState == State.MESSAGE)) {
            //replace with the new state
            mStates.pop();
        }
        pushState(newState);
    }
    
    /**
     * Skips the push when the state is already on top, so the stack never holds two equal adjacent
     * entries; clients are notified either way.
     */
    public void pushState(State state) {
        if (mStates.peek() != state) {
            mStates.push(state);
        }

        onStateChanged();
    }
    
    /**
     * Pops down to the root SALE entry and clears payment fields, without notifying clients.
     */
    private void resetState() {
        resetPaymentState();
        while (mStates.size() > 1) {
            mStates.pop();
        }
    }
    
    /**
     * Unlike the no-argument form, this builds a fresh snapshot from the given order and forces it
     * out regardless of the current state.
     */
    public void popToRootState(DBOrder order) {
        resetState();
        notifyClientsAboutUpdate(order, true);
    }

    public void popToRootState() {
        resetState();
        onStateChanged();
    }

    /**
     * At the root the stack is left unchanged and no notification is sent, so callers get SALE
     * back without a change.
     */
    public State popState() {
        if (mStates.size() == 1) {
            return mStates.peek();
        }

        State state = mStates.pop();
        onStateChanged();
        return state;
    }

    public State getState() {
        return mStates.peek();
    }

    public void updatePaymentMethod(String paymentMethod) {
        mPaymentMethod = paymentMethod;
        onStateChanged();
    }

    /**
     * A null or empty list clears the discounted methods; otherwise every method is wrapped with
     * the same discount percent. No notification is sent, so the list reaches clients with the
     * next state or order update.
     */
    public void setDiscountedPaymentMethods(List<PaymentMethod> paymentMethods, double discountPercent) {
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            mDiscountedPaymentMethods = null;
            return;
        }

        mDiscountedPaymentMethods = new ArrayList<>();
        for (PaymentMethod pm : paymentMethods) {
            mDiscountedPaymentMethods.add(new PaymentMethodInfo(pm, discountPercent));
        }
    }

    /**
     * Starts from a clean payment state, so any message, payment method and tip info set earlier
     * are dropped before the tip and balance are applied.
     */
    public void updatePaymentState(double tipAmount, double balanceDue) {
        resetPaymentState();

        mTipAmount = tipAmount;
        mBalanceDue = balanceDue;
        onStateChanged();
    }

    public void updateTipState(TipsInfo tipsInfo, double tipAmount) {
        mTipsInfo = tipsInfo;
        mTipAmount = tipAmount;
        onStateChanged();
    }

    /**
     * Stores the tip info without notifying clients; it is sent on the next snapshot update.
     */
    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;
    }
    public WaiverInfo getWaiverInfo() {
        return mWaiverInfo;
    }

    /**
     * Stores the waiver info without notifying clients; like tip info it goes out with the next
     * snapshot.
     */
    public void setWaiverInfo(WaiverInfo waiverInfo) {
        mWaiverInfo = waiverInfo;
    }

    @Override
    public void stop() {
        //disconnect all client channels
        finishAllCommunicationToClients();
        super.stop();
    }

    /**
     * Queues both the current settings and the latest snapshot on the new channel, so a display
     * that has just connected gets the full current screen. If no snapshot exists yet, the pending
     * order stays null and only settings are sent.
     */
    private synchronized void registerClientChannel(ChannelToClient channel, Thread thread) {
        LogManager.logWithPrefix(this, "Registered client channel: %s", channel);
        mClientChannelsThreadMap.put(channel, thread);
        BroadcastManager.sendBroadcastOnMainThread(new Intent("CUSTOMER_DISPLAY_REGISTERED"));
        notifyChannelSettingsDidChange(channel);
        notifyChannelOrderDidChange(channel, mLatestOrderState);
    }

    private synchronized void unregisterClientChannel(ChannelToClient channel) {
        // remove returns null when the channel is already gone, for example after
        // finishAllCommunicationToClients cleared the map, so the thread is interrupted at most
        // once from here.
        Thread channelThread = mClientChannelsThreadMap.remove(channel);
        if (channelThread != null) {
            LogManager.logWithPrefix(this, "Unregistered client channel: %s", channel);
            channelThread.interrupt();
        }
    }

    /**
     * Resends the last snapshot with the current stack top and payment fields; before any order
     * has been notified it does nothing. Errors are logged, so callers that change state never see
     * an exception.
     */
    private void onStateChanged() {
        try {
            notifyClientsOrderDidChange(mLatestOrderState);
        } catch(Exception e) {
            LogManager.log(e);
        }
    }

    private synchronized void finishAllCommunicationToClients() {
        // Interrupting a channel thread that is blocked in wait() makes it throw
        // InterruptedException, which ends its loop.
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            Thread thread = entry.getValue();
            channel.disconnect();
            thread.interrupt();
        }
        mClientChannelsThreadMap.clear();
    }

    /**
     * Outside SALE and PAYMENT_METHODS the order is only sent when force is true. Otherwise
     * mLatestOrderState keeps its previous snapshot, so screens such as tips or signature are not
     * replaced by a plain order refresh.
     */
    public synchronized void notifyClientsAboutUpdate(DBOrder order, boolean force) {
        try {
            State currentState = getState();
            if (currentState == State.SALE || currentState == State.PAYMENT_METHODS || force) {
                notifyClientsOrderDidChange(new OrderInfo(order, currentState));
            }
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    /**
     * Sets the settings flag on every registered channel; while the server is not running the call
     * is ignored and the flag is not set anywhere.
     */
    public synchronized void notifyClientsSettingsDidChange() {
        if (!isRunning()) {
            LogManager.logWithPrefix(this, "Not running yet, ignoring settings change notification");
            return;
        }
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            notifyChannelSettingsDidChange(entry.getKey());
        }
    }

    /**
     * The snapshot is stored as latest before the running check, so a change made while stopped is
     * still delivered when a client registers later. Every channel receives the same OrderInfo
     * instance.
     */
    private synchronized void notifyClientsOrderDidChange(OrderInfo orderDisplayHelper) throws Exception {
        if (orderDisplayHelper == null) {
            return;
        }
        orderDisplayHelper.setRegisterState(getState());
        orderDisplayHelper.setTipsInfo(mTipsInfo);
        orderDisplayHelper.setPaymentTipAmount(mTipAmount);
        orderDisplayHelper.setPaymentMethod(mPaymentMethod);
        orderDisplayHelper.setMessage(mMessage);
        orderDisplayHelper.setBalanceDue(mBalanceDue);
        orderDisplayHelper.setDiscountedPaymentMethods(mDiscountedPaymentMethods);
        orderDisplayHelper.setWaiverInfo(mWaiverInfo);
        mLatestOrderState = orderDisplayHelper;
        if (!isRunning()) {
            LogManager.logWithPrefix(this, "Not running yet, ignoring order update notification");
            return;
        }
        LogManager.logWithPrefix(this, "Notify clients (%s) > state: %s, message: %s", mClientChannelsThreadMap.size(), mLatestOrderState.getRegisterState(), mMessage);
        for (Map.Entry<ChannelToClient, Thread> entry : mClientChannelsThreadMap.entrySet()) {
            ChannelToClient channel = entry.getKey();
            notifyChannelOrderDidChange(channel, mLatestOrderState);
        }
    }

    /**
     * Setting the flag and calling notify under the channel's monitor wakes that channel's wait()
     * loop; the flag stays set until the loop sends settings.
     */
    private void notifyChannelSettingsDidChange(ChannelToClient channel) {
        synchronized (channel) {
            channel.setShouldSendSettings(true);
            channel.notify();
        }
    }

    /**
     * Each channel holds only the newest pending snapshot: two updates before its thread wakes
     * result in a single send of the second one.
     */
    private void notifyChannelOrderDidChange(ChannelToClient channel, OrderInfo orderDisplayHelper) {
        synchronized (channel) {
            channel.setUpdatedOrderInfo(orderDisplayHelper);
            channel.notify();
        }
    }

    /**
     * Adds the customer id only when the customer has a mobileId, and the order customer info only
     * when present; the intent is posted even if both are absent.
     */
    public synchronized void onCustomerInfoReceived(DBCustomer dbCustomer, DBOrder.OrderCustomerInfo orderCustomerInfo) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE");

        if (dbCustomer != null && dbCustomer.mobileId != null) {
            intent.putExtra("CUSTOMER_DISPLAY_CUSTOMER_ID_KEY", dbCustomer.getId());
        }

        if (orderCustomerInfo != null) {
            intent.putExtra("CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY", orderCustomerInfo);
        }
        postStickyIntent(intent);
    }

    private synchronized void onReceiptOptionsReceived(CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE");

        intent.putExtra("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY", options);
        postStickyIntent(intent);
    }

    /**
     * A non-empty advertisement id marks the source as Advertisement and is parsed with
     * Integer.parseInt, so a non-numeric id throws out of the channel's communication. A product
     * id other than 0 takes priority over the SKU; with neither, the intent carries only the
     * source.
     */
    private synchronized void onItemToBuyReceived(CustomerDisplayProtocol.BuyItemMessage message) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE");

        if (!TextUtils.isEmpty(message.getAdvertisementId())) {
            intent.putExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY", Integer.parseInt(message.getAdvertisementId()));
            intent.putExtra("CUSTOMER_DISPLAY_SOURCE_OPTION", DBOrderItem.ItemSource.Advertisement.getValue());
        } else {
            intent.putExtra("CUSTOMER_DISPLAY_SOURCE_OPTION", DBOrderItem.ItemSource.ImpulseBuy.getValue());
        }

        if (message.getProductId() != 0) {
            intent.putExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY", message.getProductId());
        } else if (!TextUtils.isEmpty(message.getProductSku())) {
            intent.putExtra("CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY", message.getProductSku());
        }

        postStickyIntent(intent);
    }

    /**
     * Ids rejected by isValidEntityId are dropped without any broadcast.
     */
    private synchronized void onSelectedDiscountReceived(CustomerDisplayProtocol.DiscountInfoMessage message) {
        if (!SyncableEntity.isValidEntityId(message.getDiscountId())) {
            return;
        }

        Intent intent = new Intent("CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE")
                .putExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", message.getDiscountId());

        postStickyIntent(intent);
    }

    private synchronized void onUnSelectedDiscountReceived(CustomerDisplayProtocol.DiscountInfoMessage message) {
        if (!SyncableEntity.isValidEntityId(message.getDiscountId())) {
            return;
        }

        Intent intent = new Intent("CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE")
                .putExtra("CUSTOMER_DISPLAY_DISCOUNT_ID_KEY", message.getDiscountId());

        postStickyIntent(intent);
    }

    private synchronized void onSignatureReceived(String base64Signature) {
        Intent intent = new Intent("CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE");

        intent.putExtra("CUSTOMER_DISPLAY_SIGNATURE_KEY", base64Signature);
        postStickyIntent(intent);
    }

    private synchronized void onWaiverSignatureReceived(WaiverInfo waiverInfo) {
        Intent intent = new Intent(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE);

        intent.putExtra(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_KEY, waiverInfo);
        postStickyIntent(intent);
    }

    /**
     * Updates the server's tip amount and clears tip info before broadcasting, so connected
     * displays get the new amount along with the register.
     */
    public synchronized void onTipsReceived(double tip) {
        updateTipState(null, tip);

        Intent intent = new Intent("CUSTOMER_DISPLAY_TIPS_DID_ARRIVE");

        intent.putExtra("CUSTOMER_DISPLAY_TIP_KEY", tip);
        postStickyIntent(intent);
    }

    /**
     * Both outcomes use the same sticky mechanism; only the action differs.
     */
    private synchronized void onUserActivityStatusChanged(boolean wasCancelled) {
        String action = wasCancelled ? "CUSTOMER_DISPLAY_ACTIVITY_CANCELLED" : "CUSTOMER_DISPLAY_ACTIVITY_IN_PROGRESS";
        postStickyIntent(new Intent(action));
    }

    /**
     * One connection to a display. mShouldSendSettings and mUpdatedOrderInfo are written by the
     * server and read by this channel's thread, both under this object's monitor.
     */
    class ChannelToClient extends SocketProtocolChannel {
        ChannelToClient(Socket socket, CommunicationProtocol protocol) {
            super(socket, protocol);
        }

        boolean mShouldSendSettings = false;
        OrderInfo mUpdatedOrderInfo;

        boolean shouldSendSettings() { return mShouldSendSettings; }

        void setShouldSendSettings(boolean shouldSendSettings) {
            mShouldSendSettings = shouldSendSettings;
        }

        OrderInfo getUpdatedOrderInfo() {
            return mUpdatedOrderInfo;
        }

        void setUpdatedOrderInfo(OrderInfo updatedOrderInfo) {
            mUpdatedOrderInfo = updatedOrderInfo;
        }

        @Override
        public CustomerDisplayProtocol getProtocol() {
            return (CustomerDisplayProtocol)super.getProtocol();
        }

        @Override
        protected void performCommunication() throws Exception {
            //Read message from client
            CommunicationProtocol.Message message = readMessage();
            if (message == null) {
                throw new Exception("Received invalid message from client!");
            }

            if (message instanceof CustomerDisplayProtocol.HandshakeMessage) {
                CustomerDisplayProtocol.HandshakeMessage handshakeMessage = (CustomerDisplayProtocol.HandshakeMessage)message;
                String targetOrderId = handshakeMessage.getTargetOrderId();
                if (!TextUtils.isEmpty(targetOrderId) && !targetOrderId.equals(getCurrentOrderMobileId())) {
                    String errorString = String.format("Message was intended for a different order: %s, current order: %s", targetOrderId, getCurrentOrderMobileId());
                    throw new Exception(errorString);
                }
                logMessage(String.format("Received message type: %s, target order: %s", handshakeMessage.getRequest().name(), targetOrderId));
                if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.CUSTOMER) {
                    // The cast assumes the display sends the matching message type next; another
                    // type throws ClassCastException out of this method.
                    CustomerDisplayProtocol.CustomerMessage customerMessage = (CustomerDisplayProtocol.CustomerMessage)readMessage();
                    DBCustomer dbCustomer = customerMessage.getCustomer();
                    DBOrder.OrderCustomerInfo orderCustomerInfo = customerMessage.getOrderCustomerInfo();
                    if (dbCustomer != null || orderCustomerInfo != null) {
                        onCustomerInfoReceived(dbCustomer, orderCustomerInfo);
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.CONTACT_DETAILS) {
                    CustomerDisplayProtocol.ContactDetailsMessage receiptMessage = (CustomerDisplayProtocol.ContactDetailsMessage)readMessage();
                    if (receiptMessage != null) {
                        onReceiptOptionsReceived(receiptMessage.getOptions());
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.BUY_ITEM) {
                    CustomerDisplayProtocol.BuyItemMessage buyItemMessage = (CustomerDisplayProtocol.BuyItemMessage)readMessage();
                    if (buyItemMessage != null) {
                        onItemToBuyReceived(buyItemMessage);
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.DISCOUNT_SELECTED) {
                    CustomerDisplayProtocol.DiscountInfoMessage discountInfoMessage = (CustomerDisplayProtocol.DiscountInfoMessage) readMessage();
                    if (discountInfoMessage != null) {
                        onSelectedDiscountReceived(discountInfoMessage);
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.DISCOUNT_UNSELECTED) {
                    CustomerDisplayProtocol.DiscountInfoMessage discountInfoMessage = (CustomerDisplayProtocol.DiscountInfoMessage) readMessage();
                    if (discountInfoMessage != null) {
                        onUnSelectedDiscountReceived(discountInfoMessage);
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.SIGNATURE) {
                    CustomerDisplayProtocol.SignatureMessage signatureMessage = (CustomerDisplayProtocol.SignatureMessage)readMessage();
                    if (signatureMessage != null) {
                        onSignatureReceived(signatureMessage.getSignature());
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.WAIVER_SIGNATURE) {
                    CustomerDisplayProtocol.WaiverSignatureMessage waiverSignatureMessage = (CustomerDisplayProtocol.WaiverSignatureMessage)readMessage();
                    if (waiverSignatureMessage != null) {
                        onWaiverSignatureReceived(waiverSignatureMessage.getWaiverInfo());
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.TIPS) {
                    CustomerDisplayProtocol.TipMessage tipsMessage = (CustomerDisplayProtocol.TipMessage)readMessage();
                    if (tipsMessage != null) {
                        onTipsReceived(tipsMessage.getTip());
                    }
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.ACTIVITY_IN_PROGRESS) {
                    onUserActivityStatusChanged(false);
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.ACTIVITY_CANCELLED) {
                    onUserActivityStatusChanged(true);
                    return;
                } else if (handshakeMessage.getRequest() == CustomerDisplayProtocol.HandshakeMessage.Request.PROMO_CAMPAIGNS) {
                    CustomerDisplayProtocol.PromoCampaignsRequestMessage promoCampaignsRequest = (CustomerDisplayProtocol.PromoCampaignsRequestMessage)readMessage();

                    List<DBAdvertisements> promoCampaigns = null;
                    Long currentVersion = DBTableVersion.getVersionForEntity(DBAdvertisements.class);
                    // Objects.equals treats two null versions as equal; when versions match, a
                    // null campaign list is sent with the current version so the display can keep
                    // what it already holds.
                    if (!Objects.equals(promoCampaignsRequest.getVersion(), currentVersion)) {
                        // only load campaigns if display version is different than the current POS version
                        promoCampaigns = DBAdvertisements.currentPromoCampaigns();
                    }

                    sendMessage(new CustomerDisplayProtocol.PromoCampaignsMessage(promoCampaigns, currentVersion));
                    return;
                }
            } else {
                throw new Exception("Client's first message is not a handshake");
            }

            //Register this channel in client channels map
            registerClientChannel(this, Thread.currentThread());

            //Wait for changes in order, and update clients
            for(;;) {
                synchronized (this) {
                    // Settings go out before the order update, so a new display has its
                    // configuration before the first order snapshot.
                    if (shouldSendSettings()) {
                        sendMessage(new CustomerDisplayProtocol.SettingsMessage(DBCustomerDisplay.currentDisplay(), DBCompany.currentCompany()));
                        mShouldSendSettings = false;
                    }

                    OrderInfo updatedOrderInfo = getUpdatedOrderInfo();
                    if (updatedOrderInfo != null) {
                        sendMessage(new CustomerDisplayProtocol.OrderUpdateMessage(updatedOrderInfo));
                        setUpdatedOrderInfo(null);
                    }
                    Log.v("SocketCommunication", "Waiting for order change...");
                    // wait() releases this monitor, letting the server set new pending data and
                    // call notify; pending data set between checks is still seen, because both
                    // sides use the same lock.
                    wait();
                    Log.v("SocketCommunication", "Data did change");
                }
            }
        }

        @Override
        protected void sendMessage(CommunicationProtocol.Message message) throws Exception {
            logMessage("Sending message to client: " + message.getClass().getSimpleName());
            super.sendMessage(message);
        }

        @Override
        protected void onDisconnect() {
            unregisterClientChannel(this);
        }
    }
}
