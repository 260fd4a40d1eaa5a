/*
 * Binds to a service exposing the POSLinkBridge AIDL interface and calls it synchronously:
 * doCommunication wraps the request in JSON, calls doTrans and returns the msg field of the reply.
 * connect chooses the package with findBroadposPackage and waits for onServiceConnected, which
 * reads the service version through init. When that version is below 1, connect also binds
 * MessengerConnection so cancelTrans can reach the service through it. disconnect releases both
 * bindings. The static targetPackage decides between checking one named package and scanning for
 * packages that handle the bind action.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pax.poslink.device.BuildVariant;
import com.pax.poscomm.utils.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaxAIDLConnection implements IAIDLConnection {
    public static final String FULL_INTEGRATION = "com.pax.us.pay.std.termlink";

    public static final String SIERRA = "com.pax.us.pay.std.sierra";

    public static final String TRANSIT = "com.pax.us.pay.std.transit";

    public static final String VANTIV = "com.pax.us.pay.std.vantiv";

    public static final String PACKAGE_P2PE = "com.pax.us.pay.std.broadpos.p2pe";

    public static final String NATIVE_BRIDGE_COMM = "com.pax.us.pay.native.bridgecomm";
    public static final String NATIVE_RAPID_CONNECT = "com.pax.us.pay.native.rapidconnect";

    /**
     * Breaks ties in findBroadposPackage when several packages match: the standard build keeps
     * only these two, and other builds drop them.
     */
    private static final List<String> preferredPackages = new ArrayList<String>() {
        {
            add(PACKAGE_P2PE);
            add(FULL_INTEGRATION);
        }
    };

    /**
     * Static and also set by AIDLCallbackConnection; an empty value means scan instead of checking
     * one package.
     */
    static String targetPackage = "";

    private POSLinkBridge bridge;
    private Context context;
    private MessengerConnection messengerConnection;
    private volatile boolean connected;
    private volatile boolean bindRequested;

    private ConditionVariable connectLock;
    /**
     * Stays 0 until queryVersion reads version_name, and stays 0 if init fails, which sends
     * cancelTrans and connect down the messenger path.
     */
    private int version;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            bridge = POSLinkBridge.Stub.asInterface(service);
            connected = true;
            queryVersion();
            connectLock.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");

        }
    };

    public PaxAIDLConnection(Context context, String packageName) {
        this.context = context;
        this.setTargetPackage(packageName);
        messengerConnection = MessengerConnection.getInstance(context);
    }

    /**
     * With version 1 or more the bridge aborts directly. Otherwise the message is tried up to 3
     * times with a 200 ms sleep after each failure, so an unconnected messenger costs about 600 ms
     * before false is returned.
     */
    public boolean cancelTrans() {
        if (version >= 1) {
            try {
                bridge.abortTrans();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // older service versions: cancel through the messenger connection
            for (int i = 0; i < 3; ++i) {
                if (messengerConnection.sendToService(buildMessage(2))) {
                    return true;
                }
                SystemClock.sleep(200);
            }
        }
        return false;
    }

    public String connect(int connectTimeout) {
        connectLock = new ConditionVariable();
        if (connected) {
            return CONNECT_SUCC;
        }
        String packageName;
        try {
            packageName = findBroadposPackage(context);
        } catch (MultipleBroadposException e) {
            e.printStackTrace();
            return ERROR_MULTIPLE_BROADPOS_FOUND;
        }
        if (TextUtils.isEmpty(packageName)) {
            // no broadpos package installed
            return ERROR_BROADPOS_NOT_FOUND;
        }

        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.poslink.aidl");
        intent.setPackage(packageName);
        intent.putExtra("clientPackage", context.getPackageName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bindRequested = true;
        // Waits up to connectTimeout ms. version is read inside onServiceConnected before the lock
        // opens, so the check below sees it when the bind finished in time.
        connectLock.block(connectTimeout);
        intent.setAction("com.pax.POSLinkMessengerService");
        // A bind that timed out leaves version at 0, so the messenger connection is started in
        // that case too.
        if (version < 1) {
            messengerConnection.connect(packageName);
        }

        if (connected) {
            return CONNECT_SUCC;
        } else {
            return CONNECT_TIMOUT;
        }
    }

    public void disconnect() {
        if (bindRequested) {
            LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            try {
                context.unbindService(serviceConnection);
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }

            try {
                messengerConnection.disconnect();
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
            }

            connected = false;
            bindRequested = false;
        }
    }

    public String doCommunication(String req) {
        try {
            JSONObject reqJSON = new JSONObject();
            reqJSON.put("msg", req);
            addCommonFields(reqJSON);
            // The replace turns the escaped slashes that org.json writes into plain ones before
            // the string is sent.
            String respBody = bridge.doTrans(reqJSON.toString().replace("\\/", "/"));
            JSONObject responseJSON = new JSONObject(respBody);
            return responseJSON.getString("msg");
        } catch (DeadObjectException ex) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(ex);
            return ERROR_SERVICE_CONNECT_EXCEPTION;
        } catch (RemoteException ex) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(ex);
            return ERROR_SERVICE_CONNECT_EXCEPTION;
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return ERROR_JSON_ERROR;
        }
    }

    static void setTargetPackage(String target) {
        targetPackage = target;
    }

    /**
     * Example scan: a single match is returned as is. With three matches that include both
     * preferred packages, the standard build keeps the two preferred ones and throws, while other
     * builds remove them and return the third. No match, or a named target that is not installed,
     * gives an empty string.
     */
    static String findBroadposPackage(Context context) throws MultipleBroadposException {
        // user didn't specify which broadpos to connect, scan for broadpos
        if (TextUtils.isEmpty(targetPackage)) {
            List<String> allPackages = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl");
            if (allPackages.size() == 1) {
                return allPackages.get(0);
            }
            if (allPackages.size() > 1) {
                if (BuildVariant.isStandardVariant()) {
                    allPackages.retainAll(preferredPackages);
                } else {
                    allPackages.removeAll(preferredPackages);
                }
                if (allPackages.size() == 1) {
                    return allPackages.get(0);
                } else {
                    throw new MultipleBroadposException();
                }
            }
        } else {
            // app specifies the target package
            if (AndroidUtil.lookForApp(context, targetPackage)) {
                return targetPackage;
            }
        }
        return "";
    }

    /**
     * getString throws when public_key is missing, which skips the version read and leaves version
     * unchanged; any failure is only printed.
     */
    private void queryVersion() {
        try {
            JSONObject json = new JSONObject(bridge.init());
            json.getString("public_key");
            version = json.optInt("version_name");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static Message buildMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        return message;
    }

    private void addCommonFields(JSONObject reqJSON) throws JSONException {
        reqJSON.put("version", "2");
        reqJSON.put("app_unique", AndroidUtil.getPackageName(context));
    }
}
