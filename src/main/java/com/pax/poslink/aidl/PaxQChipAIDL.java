/*
 * Keeps one process-wide connection to an external payment app's Q Chip service and forwards mode
 * requests to it. connect looks for exactly one package that offers the Q Chip action, binds to
 * it, and reports the outcome through ConnectCallback. onServiceConnected stores the bridge and
 * sets the connected flag that later calls check. doQchip and stopQChip both use that stored
 * bridge, so they rely on connect having reported onConnect first, and a RemoteException in either
 * clears connected. disconnect unbinds and drops the connection.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poscomm.utils.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipBridge;
import com.pax.us.pay.std.ecr.QChipListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is intend to be for handling connection/call Q CHIP parameters.
 */
public class PaxQChipAIDL {
    /**
     * Set only once the binding delivers its binder, and cleared by disconnect or a failed remote
     * call; volatile so a value written in the binding callback is seen by other threads.
     */
    private volatile boolean connected;
    private PaxQChipAIDL(Context context) {
        this.context = context;
    }

    private static PaxQChipAIDL instance;

    /**
     * Synchronized lazy singleton; the application context is kept, and the context passed to
     * later calls is ignored once the instance exists.
     */
    public static  synchronized PaxQChipAIDL getInstance(Context context) {
        if (instance == null) {
            instance = new PaxQChipAIDL(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Connect with broadpos APK.
     * @param callback call back for broad pos connection.
     */
    public void connect(final ConnectCallback callback) {
        ConditionVariable connectLock = new ConditionVariable();
        // Already bound, so success is reported at once without binding again.
        if (connected) {
            callback.onConnect();
            return;
        }

        // findBroadPosPackage returns an empty string when no package matches and throws when more
        // than one does.
        String foundTarget = "";
        try {
            foundTarget = findBroadPosPackage(this.context);
        } catch (MultipleBroadposException ex) {
            callback.onError("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        }

        // With no Q Chip service found, the general POSLink AIDL action is checked to tell an
        // absent app apart from one that lacks Q Chip support.
        if (foundTarget.isEmpty()) {
            List<String> targetList = AndroidUtil.lookForAppsWithAction(context,
                    "com.pax.us.std.poslink.aidl");

            if (targetList.isEmpty()) {
                callback.onError("ERROR:BROADPOS NOT FOUND");
            } else {
                callback.onError("ERROR:BROADPOS NOT SUPPORT.");
            }
            return;
        }

        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
                // Stored before connected is set, so a caller that sees connected as true also
                // finds a bridge to call.
                qchipBridge = QChipBridge.Stub.asInterface(service);
                connected = true;
                callback.onConnect();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
                // Reports whether the link was still marked connected when the service went away,
                // then resets state through disconnect.
                callback.onDisconnect(connected);
                disconnect();
            }
        };

        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.ecr.aidl.qchip");
        intent.setPackage(foundTarget);
        // BIND_AUTO_CREATE starts the service if needed; success arrives later in
        // onServiceConnected, so onConnect is not called here.
        boolean cbBind = this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        if (!cbBind) {
            this.context.unbindService(this.serviceConnection);
            callback.onError("ERROR:BROADPOS NOT SUPPORT.");
        }

    }

    /**
     * Disconnect from broad pos.
     */
    public synchronized void disconnect() {
        // Only unbinds while connected, so a repeated call does nothing.
        if (connected) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");

            connected = false;
            this.context.unbindService(this.serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Key for the mode inside the "msg" object sent to the service.
     */
    final public static String JSON_KEY_QCHIP_MODE = "qchipMode";

    /**
     * Call Q Chip commands.
     * @param qchipMode   Q Chip mode
     * @param listener    Q Chip listener.
     * @return String     execute result.
     */
    public String doQchip(byte qchipMode, QChipListener listener) {
        try {
            LogStaticWrapper.getLog().d("Qchip mode:" + qchipMode);
            String modeJson = buildModeJson(qchipMode);
            // The listener passed here receives Q Chip events from the service; the returned
            // string decides the result below.
            String cbResult = qchipBridge.doQChip(listener, modeJson);
            // An empty or null reply means no support and "UNSUPPORT" means the mode is rejected;
            // any other reply counts as success and maps to successResult.
            if (TextUtils.isEmpty(cbResult)) {
                return "ERROR:BROADPOS NOT SUPPORT.";
            } else if ("UNSUPPORT".equals(cbResult)) {
                return "ERROR:BroadPOS does not support this Detect mode.";
            } else {
                return this.successResult;
            }
        } catch (RemoteException e) {
            this.connected = false;
            return "ERROR: SERVICE CONNECT EXCEPTION";
        }
    }

    /**
     * Call stop Q Chip command.
     */
    public void stopQChip() {
        // Local copy so the null check and the call use the same reference.
        QChipBridge bridge = qchipBridge;
        if (bridge == null) {
            return;
        }
        try {
            bridge.stopQChip("");
        } catch (RemoteException e) {
            this.connected = false;
            e.printStackTrace();
        }
    }

    /**
     * Call back for connect/disconnect broad pos.
     */
    public interface ConnectCallback {
        void onConnect();

        /**
         * isForced carries the connected flag as it stood when the service dropped.
         */
        void onDisconnect(boolean isForced);

        void onError(String errorResult);
    }

    String successResult = "SUCC";

    private Context context;

    /**
     * Exactly one matching package is required: zero gives "", two or more throw.
     */
    static String findBroadPosPackage(Context context) throws MultipleBroadposException {
        List<String> targetList = AndroidUtil.lookForAppsWithAction(context,
                "com.pax.us.std.ecr.aidl.qchip");

        String foundTarget = "";
        if (targetList.size() == 1) {
            foundTarget = targetList.get(0);
        } else if (targetList.size() > 1) {
            throw new MultipleBroadposException();
        }
        return foundTarget;
    }

    private ServiceConnection serviceConnection;
    private QChipBridge qchipBridge;

    /**
     * Builds {"msg":{"qchipMode":N}}; for example, mode 2 gives {"msg":{"qchipMode":2}}. On
     * JSONException the error is printed and whatever was already put is returned.
     */
    private String buildModeJson(byte qchipMode) {
        JSONObject result = new JSONObject();

        JSONObject params = new JSONObject();
        try {
            params.put(JSON_KEY_QCHIP_MODE, qchipMode);
            result.put("msg", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }
}
