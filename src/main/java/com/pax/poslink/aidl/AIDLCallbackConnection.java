/*
 * Binds to the package that PaxAIDLConnection.findBroadposPackage picks and talks to it through
 * two Messengers. Requests go out via serviceMessenger, and replies arrive on a private
 * HandlerThread whose ConnectionHandler dispatches them. connect must run first: it creates
 * connectLock, binds, and waits until onServiceConnected registers the reply messenger or the
 * timeout passes. doCommunication then sends one JSON request and blocks on the same
 * ConditionVariable until the handler stores a response or a disconnect opens it. Other incoming
 * message codes go to the AIDLCallback, which gets a MessageSender for answering events.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poscomm.utils.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AIDLCallbackConnection implements IAIDLConnection {
    private ConnectParam connectParam;
    private Context context;
    private ConnectionHandler handler;
    private String response;
    /**
     * Only onServiceDisconnected sets this, and nothing here resets it, so once the service drops
     * every later doCommunication returns ERROR_SERVICE_CONNECT_EXCEPTION.
     */
    private volatile boolean serviceDisconnected = false;
    /**
     * Read from version_name in a code 5 message and passed to each new MessageSender; it stays 0
     * until such a message arrives.
     */
    private int broadPosVersion;

    public static class ConnectParam {
        private String serviceActionId;

        public ConnectParam(String serviceActionId) {
            this.serviceActionId = serviceActionId;
        }

        public String getServiceActionID() {
            return serviceActionId;
        }
    }

    private volatile boolean connected;
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    /**
     * Shared by connect and doCommunication. connect replaces it, both ServiceConnection callbacks
     * and the code 4 handler open it, and doCommunication closes it before waiting.
     */
    private ConditionVariable connectLock;
    /**
     * Started in the constructor, so incoming messages are handled on this thread rather than the
     * caller's; disconnect quits it whether or not a bind succeeded.
     */
    private final HandlerThread handlerThread = new HandlerThread("AIDLCallbackConnection");

    /**
     * Static, so the version info parsed last by any instance decides for every MessageSender
     * whether sendInputArea sends anything.
     */
    private static boolean supportsInputArea;

    private AIDLCallback callback;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            // Order matters here: serviceMessenger must exist before sendToService runs, and
            // connectLock is opened last so connect sees connected as true when it wakes.
            connected = true;
            serviceMessenger = new Messenger(service);

            // register the reply messenger with the service
            Message helloMsg = Message.obtain(null, 1);
            replyMessenger = new Messenger(handler);
            helloMsg.replyTo = replyMessenger;
            sendToService(helloMsg);
            connectLock.open();

        }

        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // Opening the lock wakes a doCommunication blocked on a reply, which then sees this
            // flag and returns the error instead of parsing a response that never came.
            serviceDisconnected = true;
            connectLock.open();
        }
    };

    public static class MessageSender {
        private Messenger messenger;
        private int versionCode;

        public MessageSender(Messenger messenger, int versionCode) {
            this.messenger = messenger;
            this.versionCode = versionCode;
        }

        public MessageSender(Messenger messenger) {
            this.messenger = messenger;
        }

        public int getVersionCode() {
            return versionCode;
        }

        /**
         * Puts the payload under MSG_JSON and the transaction id under MSG_STATE in a code 3
         * message; a RemoteException is logged, not rethrown.
         */
        public void send(String transID, String msg) {
            try {
                Message message = buildMessage(3, msg);
                message.getData().putString("MSG_STATE", transID);
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        /**
         * Example: a sender built while versionCode is still 0 and called with
         * remotePosVersionCode 1 has 0 < 1, so nothing is sent; with versionCode 2 the message
         * goes out as in the two-argument send.
         */
        public void send(String transID, String msg, int remotePosVersionCode) {
            if (getVersionCode() < remotePosVersionCode) {
                return;
            }
            try {
                Message message = buildMessage(3, msg);
                message.getData().putString("MSG_STATE", transID);
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        /**
         * Returns false without sending when the static supportsInputArea flag is off, and also
         * when the send throws. It returns true only after a code 8 message has been handed to the
         * messenger.
         */
        public boolean sendInputArea(String transID, String msg) {
            try {
                if(!supportsInputArea) {
                    return false;
                }
                Message message = buildMessage(8, msg);
                message.getData().putString("MSG_STATE", transID);
                messenger.send(message);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
            return false;
        }

    }

    /**
     * Its methods are called from ConnectionHandler on the HandlerThread, not on the thread that
     * called connect.
     */
    public interface AIDLCallback {

        void onEvent(String transID, MessageSender messageSender);

        void onFail(String msg);

        void onForward(String msg);

        void onNotify(String msg);
    }

    /**
     * AIDLCallbackConnection Constructor
     * @param context
     *        pass current context
     * @param connectParam
     *        connection param action id
     * @param packagename
     *        specify which broadpos package name
     * @param callback
     *        send message to sdk callback instance
     *
     */
    AIDLCallbackConnection(Context context, ConnectParam connectParam, String packagename, AIDLCallback callback) {
        this.context = context;
        this.connectParam = connectParam;
        this.callback = callback;
        // The target package is static, so setting it here changes package lookup for every
        // connection in the process, not only this one.
        PaxAIDLConnection.setTargetPackage(packagename);
        handlerThread.start();
        // The thread must be started before getLooper, which returns null for a thread that was
        // never started.
        handler = new ConnectionHandler(this, handlerThread.getLooper());
    }

    public String connect(int connectTimeout) {

        // A fresh ConditionVariable is made on each call, even when already connected, so
        // doCommunication has a lock to close after any connect.
        connectLock = new ConditionVariable();
        if (connected) {
            return CONNECT_SUCC;
        }
        String packageName;
        try {
            packageName = PaxAIDLConnection.findBroadposPackage(context);
        } catch (MultipleBroadposException e) {
            e.printStackTrace();
            return ERROR_MULTIPLE_BROADPOS_FOUND;
        }
        if (TextUtils.isEmpty(packageName)) {
            // no broadpos package installed
            return ERROR_BROADPOS_NOT_FOUND;
        }

        Intent intent = new Intent();
        intent.setAction(connectParam.getServiceActionID());

        intent.setPackage(packageName);

        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Waits up to connectTimeout milliseconds. Either ServiceConnection callback can open the
        // lock earlier, so connected is checked afterwards rather than assumed.
        connectLock.block(connectTimeout);

        if (connected) {
            return CONNECT_SUCC;
        } else {
            return CONNECT_TIMOUT;
        }
    }

    private static class ConnectionHandler extends Handler {
        private WeakReference<AIDLCallbackConnection> connectionRef;

        public ConnectionHandler(AIDLCallbackConnection connection, Looper looper) {
            super(looper);
            this.connectionRef = new WeakReference<>(connection);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference lets the connection be collected while messages are still queued;
            // messages for a collected connection are dropped.
            AIDLCallbackConnection connection = connectionRef.get();
            if (connection == null) {
                return;
            }

            switch (msg.what) {
                // The response is stored before the lock opens, so the waiting doCommunication
                // reads the new reply.
                case 4:
                    // communication result
                    connection.response = msg.getData().getString("MSG_JSON");
                    connection.connectLock.open();
                    break;
                case 3:
                    String transID = msg.getData().getString("MSG_JSON");
                    // Each event gets a new MessageSender bound to the current service messenger
                    // and the most recently parsed version.
                    connection.callback.onEvent(transID, new MessageSender(connection.serviceMessenger, connection.broadPosVersion));
                    break;
                case 5:
                    // version info
                    connection.parseVersionInfo(msg.getData().getString("MSG_JSON"));
                    break;
                case 6:
                    connection.callback.onForward(msg.getData().getString("MSG_JSON"));
                    break;
                case 8:
                    connection.callback.onNotify(msg.getData().getString("MSG_JSON"));
                    break;
                case 7:
                    connection.callback.onFail(msg.getData().getString("MSG_JSON"));
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * The handler thread is quit first and in every case; the callback, both messengers and the
     * handler are cleared only when a bind had succeeded.
     */
    public void disconnect() {
        handlerThread.quit();
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            connected = false;
            this.callback = null;
            replyMessenger = null;
            serviceMessenger = null;
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public String doCommunication(String req) {
        // Closing first means an open left over from connect or an earlier reply cannot satisfy
        // the block below.
        connectLock.close();
        if (serviceDisconnected) {
            return ERROR_SERVICE_CONNECT_EXCEPTION;
        }
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("msg", req);
            addCommonFields(reqJSON);

            sendToService(buildMessage(2, reqJSON.toString()));

            // Blocks with no timeout until the handler stores a code 4 reply or the service
            // disconnects.
            connectLock.block();

            if (serviceDisconnected) {
                return ERROR_SERVICE_CONNECT_EXCEPTION;
            }
            // A malformed response or a missing msg key throws JSONException and is reported as
            // ERROR_JSON_ERROR.
            JSONObject responseJSON = new JSONObject(this.response);
            return responseJSON.getString("msg");
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return ERROR_JSON_ERROR;
        }
    }

    private static Message buildMessage(int what, String msg) {
        Message message = Message.obtain();
        message.what = what;
        message.getData().putString("MSG_JSON", msg);
        return message;
    }

    private void sendToService(Message message) {
        try {
            serviceMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
    }

    private void addCommonFields(JSONObject reqJSON) throws JSONException {
        reqJSON.put("version", "2");
        reqJSON.put("app_unique", AndroidUtil.getPackageName(context));
    }

    /**
     * The flag is reset first, so missing, empty or unparseable version info leaves input-area
     * sending off. broadPosVersion keeps its old value when version_name is absent. Example:
     * {"support_area":"true","version_name":"3"} sets the flag to true and the version to 3.
     */
    private void parseVersionInfo(String versionInfo) {
        supportsInputArea = false;
        try {
            JSONObject jsonObject = new JSONObject(versionInfo);
            if (jsonObject.has("support_area") &&
                    !TextUtils.isEmpty(jsonObject.optString("support_area"))) {
                supportsInputArea = jsonObject.getBoolean("support_area");
            }

            if (jsonObject.has("version_name")) {
                broadPosVersion = jsonObject.optInt("version_name");
            }

            LogStaticWrapper.getLog().v("BroadPOSVersion: " + broadPosVersion);

        } catch (JSONException ignore) {
        }
    }
}
