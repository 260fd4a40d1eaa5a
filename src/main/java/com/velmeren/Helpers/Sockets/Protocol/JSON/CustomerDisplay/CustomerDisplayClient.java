/*
 * Client side of a link to a customer display server, reached over TCP at the address and port
 * kept in DBCustomerDisplay settings and shared as one lazily created instance. A long-lived
 * GettingUpdatesChannel runs on its own thread. It sends an ORDER_UPDATES handshake, then reads
 * server messages in a loop, records the id of the latest order and re-broadcasts that order as a
 * sticky intent on the main thread. Each outgoing action (customer, item, discount, signature,
 * tip, receipt options, activity) opens a short-lived SendRequestChannel on a new thread.
 * Order-bound actions are dropped unless their order id equals the one last received from the
 * server. Server searches, connection tests and errors are reported to the app only as intents
 * posted through postIntent.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.CommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.SocketClient;
import com.velmeren.isskit.Helpers.Sockets.SocketProtocolChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * One instance is shared through getInstance; the state below is read and written from the
 * caller's thread, the updates thread, search threads and the main looper.
 */
public class CustomerDisplayClient extends SocketClient {

    // Intent actions
    public static final String CDC_DID_START_SEARCH_FOR_SERVER = "CDC_DID_START_SEARCH_FOR_SERVER";
    public static final String CDC_DID_FINISH_SEARCH_FOR_SERVERS = "CDC_DID_FINISH_SEARCH_FOR_SERVERS";
    public static final String CDC_ERROR = "CDC_ERROR";
    /**
     * Posted by testConnectionToServer; the failure intent carries an Exception under the "error"
     * extra, just as CDC_ERROR does.
     */
    public static final String CDC_TEST_CONNECTION_FAILED = "CDC_TEST_CONNECTION_FAILED";
    public static final String CDC_TEST_CONNECTION_SUCCEEDED = "CDC_TEST_CONNECTION_SUCCEEDED";

    /**
     * Created on first use inside the synchronized getInstance, so concurrent first calls still
     * get the same object.
     */
    private static CustomerDisplayClient sInstance;

    /**
     * Written by the updates thread when an order update arrives and read by whichever thread
     * sends a request, hence volatile; it is the gate every order-bound request is checked
     * against.
     */
    private volatile String mCurrentOrderMobileId;

    /**
     * Replaced on each reopen; readers copy it into a local first because another thread may swap
     * it between a null check and a use.
     */
    private GettingUpdatesChannel mGettingUpdatesChannel;
    private Thread mGettingUpdatesThread;
    /**
     * Non-null only while a search is running; accessed only through the synchronized setter and
     * getter so the search thread can clear it safely.
     */
    private Thread mServerSearchThread;

    public static synchronized CustomerDisplayClient getInstance(){
        if(sInstance == null) {
            sInstance = new CustomerDisplayClient();
        }

        return sInstance;
    }

    public String getCurrentOrderMobileId() {
        return mCurrentOrderMobileId;
    }

    public void setCurrentOrderMobileId(String currentOrderMobileId) {
        this.mCurrentOrderMobileId = currentOrderMobileId;
    }

    /**
     * Read from stored settings on every call, so a changed port takes effect at the next
     * connection without recreating the client.
     */
    @Override
    protected int getPort(){
        return DBCustomerDisplay.getServerPort();
    }

    public boolean isWaitingForUpdatesFromServer() {
        // Copied into a local so the null check and isClosed run against the same channel even if
        // it is replaced meanwhile.
        GettingUpdatesChannel gettingUpdatesChannel = mGettingUpdatesChannel;
        return gettingUpdatesChannel != null
                && !gettingUpdatesChannel.isClosed();
    }

    @Override
    public String getServerAddress() {
        return DBCustomerDisplay.getServerIPAddress();
    }

    /**
     * Port and address are captured on the calling thread, the network test runs on a new thread,
     * and the outcome arrives only as an intent, so the caller never blocks.
     */
    public void testConnectionToServer() {
        final int port = getPort();
        final String address = getServerAddress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Calls the inherited overload that takes an explicit port and address, not this
                // no-argument method.
                final boolean testSucceeded = testConnectionToServer(port, address);
                Intent intent = new Intent(CDC_TEST_CONNECTION_SUCCEEDED);
                if (!testSucceeded) {
                    intent = new Intent(CDC_TEST_CONNECTION_FAILED);
                    intent.putExtra("error", new Exception("Test connection to the server failed."));
                }
                postIntent(intent);
            }
        }).start();

    }

    /**
     * Besides the base class shutdown, also ends the order-updates connection, which the base stop
     * does not know about.
     */
    @Override
    public void stop() {
        super.stop();
        closeGettingUpdatesCommunication();
    }

    public void reopenGettingUpdatesCommunication(){
        // Stopping first disconnects and interrupts the previous updates channel; without it the
        // old thread would keep reading after its field is overwritten.
        stop();

        mGettingUpdatesChannel = new GettingUpdatesChannel(new CustomerDisplayProtocol());
        mGettingUpdatesThread = new Thread(mGettingUpdatesChannel);
        mGettingUpdatesThread.setName("Customer display getting updates");
        mGettingUpdatesThread.start();
    }

    private synchronized void setSearchingForServersThread(Thread thread) {
        mServerSearchThread = thread;
    }

    private synchronized Thread getSearchingForServersThread() {
        return mServerSearchThread;
    }

    /**
     * A second call while a search runs returns at once; otherwise reconnecting and the current
     * connection are stopped before the scan starts.
     */
    public void searchForAvailableServers() {
        if (getSearchingForServersThread() != null) {
            // server search is in progress already
            return;
        }

        stopReconnecting();
        stop();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                postIntent(new Intent(CDC_DID_START_SEARCH_FOR_SERVER));
                List<String> serverList = searchForAllAvailableServers();

                // Cleared before the interrupt check so a search stopped by stopServerSearch still
                // lets a later search start.
                setSearchingForServersThread(null);
                // An interrupted search ends silently: the start intent was posted but no finish
                // intent follows.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                Intent intent = new Intent(CDC_DID_FINISH_SEARCH_FOR_SERVERS);
                // Copied into an ArrayList because putStringArrayListExtra accepts only that type.
                intent.putStringArrayListExtra(SocketClient.SOCKET_CLIENT_SERVER_LIST_KEY, new ArrayList<>(serverList));
                postIntent(intent);
            }
        });

        setSearchingForServersThread(thread);
        thread.start();
    }

    /**
     * No-op when no search runs; interrupts the search thread and asks the base class to abort its
     * scan, leaving the thread to clear its own field.
     */
    public void stopServerSearch() {
        Thread thread = getSearchingForServersThread();
        if (thread == null) {
            return;
        }

        thread.interrupt();
        super.stopSearchForAllAvailableServers();
    }

    /**
     * Leaves both fields set, so isWaitingForUpdatesFromServer depends on the channel reporting
     * itself closed after disconnect.
     */
    public void closeGettingUpdatesCommunication(){
        GettingUpdatesChannel gettingUpdatesChannel = mGettingUpdatesChannel;
        if(gettingUpdatesChannel != null)
            gettingUpdatesChannel.disconnect();

        Thread gettingUpdatesThread = mGettingUpdatesThread;
        if(gettingUpdatesThread != null)
            gettingUpdatesThread.interrupt();
    }

    /**
     * Client-level errors, such as a JSON failure while building a request, are logged and
     * broadcast as CDC_ERROR with the exception under "error".
     */
    private void onError(Exception e) {
        LogManager.log(e);
        Intent intent = new Intent(CDC_ERROR);
        intent.putExtra("error", e);
        postIntent(intent);
    }

    /**
     * Common base for both channel kinds: it passes null for the first super argument and builds
     * its own socket to the configured server.
     */
    abstract class ChannelToCustomerDisplayServer extends SocketProtocolChannel{
        ChannelToCustomerDisplayServer(CommunicationProtocol communicationProtocol) {
            super(null, communicationProtocol);
        }

        @Override
        protected Socket createSocket() throws Exception {
            int port = CustomerDisplayClient.this.getPort();
            // Reads the address straight from settings, the same source getServerAddress uses, so
            // a changed address applies on the next connection.
            String serverIPAddress = DBCustomerDisplay.getServerIPAddress();
            if(serverIPAddress == null)
                throw new Exception("Customer display server address is empty");
            // getByName accepts a host name or a literal IP string and may do a DNS lookup, which
            // can block this channel thread.
            InetAddress serverAddress = InetAddress.getByName(serverIPAddress);
            InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, port);
            Socket socket = new Socket();
            socket.setKeepAlive(true);
            // Connection attempts give up after 10000 ms, that is 10 seconds, instead of waiting
            // for the system default.
            socket.connect(socketAddress, 10000);
            return socket;
        }

        @Override
        public CustomerDisplayProtocol getProtocol(){
            return (CustomerDisplayProtocol)super.getProtocol();
        }

        @Override
        protected void onError(Exception e) {
            super.onError(e);
            Intent intent = new Intent(CDC_ERROR);
            intent.putExtra("error", e);
            CustomerDisplayClient.this.postIntent(intent);
        }
    }

    /**
     * Long-lived channel that subscribes to order updates and turns each server message into app
     * broadcasts.
     */
    class GettingUpdatesChannel extends ChannelToCustomerDisplayServer{

        GettingUpdatesChannel(CommunicationProtocol communicationProtocol){
            super(communicationProtocol);
        }

        @Override
        protected void performCommunication() throws Exception {
            // The company id from the session is sent as the store id in the handshake.
            int storeId = UserSession.getInstance().getCurrentCompanyId();

            CustomerDisplayProtocol.HandshakeMessage handshakeMessage = new CustomerDisplayProtocol.HandshakeMessage(storeId);
            handshakeMessage.setRequest(CustomerDisplayProtocol.HandshakeMessage.Request.ORDER_UPDATES);
            sendMessage(handshakeMessage);

            // Runs until readMessage returns null; an exception from reading leaves
            // performCommunication and ends the loop too.
            while (true) {
                CommunicationProtocol.Message message = readMessage();
                if (message == null) {
                    logMessage("Received invalid message from server!");
                    break;
                }

                if(message instanceof CustomerDisplayProtocol.OrderUpdateMessage) {
                    final OrderInfo orderInfo = ((CustomerDisplayProtocol.OrderUpdateMessage) message).getOrderInfo();
                    // Set before the broadcast is even queued, so outgoing requests for this order
                    // pass the gate as soon as the update is parsed.
                    CustomerDisplayClient.this.setCurrentOrderMobileId(orderInfo.getOrderId());

                    final Intent intent = new Intent(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE);
                    intent.putExtra(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_KEY, orderInfo);

                    // Both steps run on the main looper in order: clearing the old sticky
                    // broadcast first means only the newest order info stays sticky for late
                    // receivers.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BroadcastManager.clearStickyBroadcast(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE);
                            CustomerDisplayClient.this.postStickyIntent(intent);
                        }
                    });
                }

                if (message instanceof CustomerDisplayProtocol.ErrorMessage) {
                    String errorText = ((CustomerDisplayProtocol.ErrorMessage) message).getError();
                    // An error message with empty text is ignored and raises no CDC_ERROR.
                    if (!TextUtils.isEmpty(errorText)) {
                        onError(new Exception(errorText));
                    }
                }

                // Every message is logged, including types matched by neither branch above, which
                // are otherwise ignored.
                Log.v("SocketCommunication", "Got from server " + message);
            }
        }
    }

    /**
     * Defers building the payload so a JSONException from it is caught in one place,
     * createAndSendRequest, and reported via onError.
     */
    private interface RequestConstructor {
        CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException;
    }

    /**
     * One-shot channel: one handshake naming the request and target order, an optional payload,
     * then optionally one reply.
     */
    class SendRequestChannel extends ChannelToCustomerDisplayServer {
        private final CustomerDisplayProtocol.HandshakeMessage.Request mRequest;
        private final CustomerDisplayProtocol.CustomerDisplayProtocolMessage mRequestMessage;
        private final boolean mShouldReceiveResponse;
        private final String mTargetOrderId;

        SendRequestChannel(String targetOrderId,
                           CommunicationProtocol communicationProtocol,
                           CustomerDisplayProtocol.HandshakeMessage.Request request,
                           CustomerDisplayProtocol.CustomerDisplayProtocolMessage requestMessage,
                           boolean shouldReceiveResponse){
            super(communicationProtocol);
            mRequest = request;
            mRequestMessage = requestMessage;
            mShouldReceiveResponse = shouldReceiveResponse;
            mTargetOrderId = targetOrderId;
        }

        @Override
        protected void performCommunication() throws Exception {
            int storeId = UserSession.getInstance().getCurrentCompanyId();

            CustomerDisplayProtocol.HandshakeMessage handshakeMessage = new CustomerDisplayProtocol.HandshakeMessage(storeId);
            handshakeMessage.setRequest(mRequest);
            handshakeMessage.setTargetOrderId(mTargetOrderId);
            sendMessage(handshakeMessage);
            // A null payload means the handshake alone carries the request, as for activity
            // notifications.
            if (mRequestMessage != null)
                sendMessage(mRequestMessage);

            if(mShouldReceiveResponse) {
                // The reply is read and not kept; the channel only waits for it before finishing.
                readMessage();
            }
        }
    }

    /**
     * Each request gets its own thread; a request of type TIPS, for example, runs on a thread
     * named "Customer display client TIPS message".
     */
    private void startRequestChannel(String targetOrderId,
                                     CustomerDisplayProtocol.HandshakeMessage.Request request,
                                     CustomerDisplayProtocol.CustomerDisplayProtocolMessage requestMessage,
                                     boolean shouldReceiveResponse){
        SendRequestChannel sendRequestChannel = new SendRequestChannel(targetOrderId, new CustomerDisplayProtocol(), request, requestMessage, shouldReceiveResponse);
        Thread thread = new Thread(sendRequestChannel);
        String threadName = String.format("Customer display client %s message", request);
        thread.setName(threadName);
        thread.start();
    }

    /**
     * Order-bound requests default to not waiting for a reply.
     */
    private void createAndSendRequest(OrderInfo orderInfo,
                                      CustomerDisplayProtocol.HandshakeMessage.Request request,
                                      RequestConstructor requestConstructor){
        createAndSendRequest(orderInfo, request, requestConstructor, false);
    }

    private void createAndSendRequest(OrderInfo orderInfo,
                                      CustomerDisplayProtocol.HandshakeMessage.Request request,
                                      RequestConstructor requestConstructor,
                                      boolean shouldReceiveResponse){

        // Example: current order "A1" and orderInfo id "B2" gives a log entry and no request; a
        // null orderInfo or empty id is dropped the same way, even when no current order is set.
        String targetOrderId = orderInfo == null ? null : orderInfo.getOrderId();
        if (TextUtils.isEmpty(targetOrderId) || !targetOrderId.equals(getCurrentOrderMobileId())) {
            String logMessage = String.format("Message was intended for a different order: %s, current order: %s", targetOrderId, getCurrentOrderMobileId());
            LogManager.logWithPrefix("CD", logMessage);
            return;
        }

        createAndSendRequest(targetOrderId, request, requestConstructor, shouldReceiveResponse);
    }

    /**
     * This overload skips the order-id gate, which lets requestPromoCampaigns send with a null
     * target order.
     */
    private void createAndSendRequest(String targetOrderId,
                                      CustomerDisplayProtocol.HandshakeMessage.Request request,
                                      RequestConstructor requestConstructor,
                                      boolean shouldReceiveResponse) {
        CustomerDisplayProtocol.CustomerDisplayProtocolMessage requestMessage;
        try {
            // A null constructor yields a handshake-only request; if building the payload throws,
            // onError reports it and no channel is started.
            requestMessage = requestConstructor == null ? null : requestConstructor.createRequest();
            startRequestChannel(targetOrderId, request, requestMessage, shouldReceiveResponse);
        } catch (JSONException e) {
            onError(e);
        }
    }

    /**
     * Sends a stored customer record for the given order.
     */
    public void sendCustomer(final OrderInfo orderInfo, final DBCustomer customer){
        sendCustomerRelatedData(orderInfo, customer, null);
    }

    /**
     * Sends per-order customer details instead of a stored customer record.
     */
    public void sendCustomerInfo(final OrderInfo orderInfo, final DBOrder.OrderCustomerInfo orderCustomerInfo){
        sendCustomerRelatedData(orderInfo, null, orderCustomerInfo);
    }

    /**
     * Calls where both are null send nothing; when both are given the DBCustomer is used and
     * orderCustomerInfo is ignored.
     */
    private void sendCustomerRelatedData(final OrderInfo orderInfo, final DBCustomer customer, final DBOrder.OrderCustomerInfo orderCustomerInfo){
        if(customer == null && orderCustomerInfo == null) {
            return;
        }

        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.CUSTOMER, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return customer != null ? new CustomerDisplayProtocol.CustomerMessage(customer) : new CustomerDisplayProtocol.CustomerMessage(orderCustomerInfo);
            }
        });
    }

    /**
     * At least one of SKU or product id must be present; adId may be null and is passed as is.
     */
    public void sendItemToBuy(final OrderInfo orderInfo, final String productSku, final Integer productId, final String adId) {
        if(productSku == null && productId == null) {
            return;
        }

        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.BUY_ITEM, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return new CustomerDisplayProtocol.BuyItemMessage(productSku, productId, adId);
            }
        });
    }

    public void sendSelectedDiscount(final OrderInfo orderInfo, final Integer discountId) {
        if(discountId == null) {
            return;
        }

        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.DISCOUNT_SELECTED, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return new CustomerDisplayProtocol.DiscountInfoMessage(discountId);
            }
        });
    }

    /**
     * Uses the same DiscountInfoMessage payload as selection; only the handshake request type
     * tells the server the discount was removed.
     */
    public void sendUnSelectedDiscount(final OrderInfo orderInfo, final Integer discountId) {
        if(discountId == null) {
            return;
        }

        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.DISCOUNT_UNSELECTED, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return new CustomerDisplayProtocol.DiscountInfoMessage(discountId);
            }
        });
    }

    /**
     * No check on signatureBase64 here; the value goes into the message as given.
     */
    public void sendSignature(final OrderInfo orderInfo, final String signatureBase64) {
        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.SIGNATURE, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                CustomerDisplayProtocol.SignatureMessage signatureMessage  = new CustomerDisplayProtocol.SignatureMessage();
                signatureMessage.setSignature(signatureBase64);
                return signatureMessage;
            }
        });
    }

    /**
     * The waiver info is placed in the message as given, with no check in this method.
     */
    public void sendWaiverSignature(final OrderInfo orderInfo, final WaiverInfo waiverInfo) {
        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.WAIVER_SIGNATURE, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                CustomerDisplayProtocol.WaiverSignatureMessage message  = new CustomerDisplayProtocol.WaiverSignatureMessage();
                message.setWaiverInfo(waiverInfo);
                return message;
            }
        });
    }

    /**
     * The tip amount is passed to TipMessage unchanged.
     */
    public void sendTip(final OrderInfo orderInfo, final double tipAmount) {
        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.TIPS, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return new CustomerDisplayProtocol.TipMessage(tipAmount);
            }
        });
    }

    /**
     * The flag only picks the request type; no payload follows the handshake.
     */
    public void sendUserActivityNotification(OrderInfo orderInfo, boolean isCancelled) {
        CustomerDisplayProtocol.HandshakeMessage.Request request = isCancelled
                ? CustomerDisplayProtocol.HandshakeMessage.Request.ACTIVITY_CANCELLED
                : CustomerDisplayProtocol.HandshakeMessage.Request.ACTIVITY_IN_PROGRESS;

        createAndSendRequest(orderInfo, request, null);
    }

    /**
     * The chosen receipt options are wrapped in a ContactDetailsMessage for the current order.
     */
    public void sendReceiptOptions(OrderInfo orderInfo, final CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options) {
        createAndSendRequest(orderInfo, CustomerDisplayProtocol.HandshakeMessage.Request.CONTACT_DETAILS, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return new CustomerDisplayProtocol.ContactDetailsMessage(options);
            }
        });
    }

    /**
     * Not tied to an order, so it is sent even when no order update has arrived; the channel waits
     * for one reply, whose content is not used in this file.
     */
    public void requestPromoCampaigns() {
        createAndSendRequest((String) null, CustomerDisplayProtocol.HandshakeMessage.Request.PROMO_CAMPAIGNS, new RequestConstructor() {
            @Override
            public CustomerDisplayProtocol.CustomerDisplayProtocolMessage createRequest() throws JSONException {
                return new CustomerDisplayProtocol.PromoCampaignsRequestMessage();
            }
        }, true);
    }
}
