/*
 * Connects the app to an installed BroadPOS payment app in two separate ways: binding its POSLink
 * communication service, and running card-detect-anytime over the PaxQChipAIDL connection. One
 * singleton on the application context serves both paths. For binding, startListeningService leads
 * to onServiceConnected, which sets the shared connected flag and calls the stored
 * StartListenerCallBack, and stopListeningService undoes the binding. For detection,
 * startDetectAnyTime leads to the connect callback and then to doQchip with an encoded mode byte.
 * Its QChipListener reports cache changes and errors through DetectAnyTimeListener until
 * stopDetectAnyTime stops and disconnects.
 */
package com.pax.poslink.broadpos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.aidl.IAIDLConnection;
import com.pax.poslink.aidl.PaxQChipAIDL;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poscomm.utils.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadPOSCommunicator {
    private static BroadPOSCommunicator instance;
    private Context context;
    private Intent serviceIntent;
    /**
     * True from onServiceConnected until the binder dies, the service disconnects, or
     * stopListeningService unbinds; both the start and stop methods for listening read it.
     */
    private boolean connected;
    private StartListenerCallBack listener;

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            connected = false;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                connected = true;
                // If linkToDeath throws RemoteException, the catch skips listener.onSuccess while
                // connected stays true.
                iBinder.linkToDeath(deathRecipient, 0);
                listener.onSuccess();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            connected = false;
        }
    };

    private BroadPOSCommunicator(Context context) {
        this.context = context;
        this.serviceIntent = new Intent();
    }

    /**
     * The first call fixes the application context for the process; later calls return that
     * instance whatever context they pass.
     */
    public static synchronized BroadPOSCommunicator getInstance(Context context) {
        if (instance == null)
            instance = new BroadPOSCommunicator(context.getApplicationContext());
        return instance;
    }

    /**
     *
     * @param detectMode : 检测模式，为空时编码为 0；
     *                       否则每个字符按其下标映射为对应的一位
     *
     * @param detectListener 检测回调
     *
     */
    public void startDetectAnyTime(final String detectMode, final DetectAnyTimeListener detectListener) {
        LogStaticWrapper.getLog().v("StartDetectAnyTime --- detectMode: " + detectMode);
        // Detection is requested only inside onConnect, and connect failures reach onError, which
        // maps them to fail codes the same way a doQchip result is mapped.
        PaxQChipAIDL.ConnectCallback connectCallback = new PaxQChipAIDL.ConnectCallback() {
            @Override
            public void onConnect() {
                //连接成功
                LogStaticWrapper.getLog().v("Connect detectAnyTime service success.");
                detectListener.onConnectService();
                String RC = PaxQChipAIDL.getInstance(context)
                        .doQchip(encodeDetectMode(detectMode), new QChipListener.Stub() {
                            @Override
                            public void onTransEnd(String json) throws RemoteException {
                                try {
                                    // Both code and data must be present; otherwise getString
                                    // throws JSONException, which is only printed, so that message
                                    // produces no listener call.
                                    JSONObject jo = new JSONObject(json);
                                    String code = jo.getString("code");
                                    String data = jo.getString("data");
                                    // code 为返回码，data 为附带数据
                                    if ("900000".equals(code)) {
                                        // data is parsed as an int state, to be compared with the
                                        // STATE_ constants; code 000000 produces no callback, and
                                        // any other code is reported as CODE_DETECT_ERR with data
                                        // as the message.
                                        detectListener.onDetectCacheChange(HexUtil.parseIntSafe(data));
                                    } else if (!"000000".equals(code)){
                                        LogStaticWrapper.getLog().v("DETECT Error: " + data);
                                        detectListener.onFail(ResultConstant.CODE_DETECT_ERR, data);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                // 开启监听返回值
                if (RC == null) {
                    LogStaticWrapper.getLog().v("DETECT ERROR: ERROR:BROADPOS NOT SUPPORT.");
                    detectListener.onFail(ResultConstant.CODE_BROADPOS_NOT_SUPPORT, "ERROR:BROADPOS NOT SUPPORT.");
                } else {
                    // A message in ERROR_MSGS maps to CODE_CONNECT_SERVICE_ERR and one in
                    // SERVER_ERROR_MSGS to CODE_DETECT_MODE_BROADPOS_NOT_SUPPORT; an RC in neither
                    // list gets no callback.
                    if (IAIDLConnection.ERROR_MSGS.contains(RC)) {
                        LogStaticWrapper.getLog().v("DETECT " + RC);
                        detectListener.onFail(ResultConstant.CODE_CONNECT_SERVICE_ERR, RC);
                    } else if (IAIDLConnection.SERVER_ERROR_MSGS.contains(RC)) {
                        LogStaticWrapper.getLog().v("DETECT " + RC);
                        detectListener.onFail(ResultConstant.CODE_DETECT_MODE_BROADPOS_NOT_SUPPORT, RC);
                    }
                }
            }

            @Override
            public void onDisconnect(boolean selfDisconnect) {
                // 异常断开连接
                if (selfDisconnect) {
                    // Only a disconnect flagged selfDisconnect is reported; any other disconnect
                    // is silent.
                    LogStaticWrapper.getLog().v("DETECT ERROR: SERVICE STOP");
                    detectListener.onFail(ResultConstant.CODE_CONNECT_SERVICE_ERR, "SERVICE STOP");
                }
            }

            @Override
            public void onError(String error) {
                // An error string in neither list is dropped without a callback.
                if (IAIDLConnection.ERROR_MSGS.contains(error)) {
                    LogStaticWrapper.getLog().v("DETECT " + error);
                    detectListener.onFail(ResultConstant.CODE_CONNECT_SERVICE_ERR, error);
                } else if (IAIDLConnection.SERVER_ERROR_MSGS.contains(error)) {
                    LogStaticWrapper.getLog().v("DETECT " + error);
                    detectListener.onFail(ResultConstant.CODE_DETECT_MODE_BROADPOS_NOT_SUPPORT, error);
                }
            }
        };
        PaxQChipAIDL.getInstance(context).connect(connectCallback);
    }

    /**
     * Stores the callback, reports success at once if already bound, then resolves the single
     * BroadPOS package and binds its service; a successful bind is reported later from
     * onServiceConnected.
     */
    public void startListeningService(StartListenerCallBack listener) {
        this.listener = listener;
        if (connected) {
            listener.onSuccess();
        }

        String pkgName = findBroadPOSPackage(context);
        // The sentinel has to be tested before the emptiness check, because it is a non-empty
        // string that would otherwise be used as a package name.
        if ("MultiHostException".equals(pkgName)) {
            listener.onFail("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        } else if (TextUtils.isEmpty(pkgName)) {
            listener.onFail("ERROR:BROADPOS NOT FOUND");
            return;
        }

        serviceIntent.setComponent(new ComponentName(pkgName, "com.pax.us.pay.std.poslink.communication.POSLinkCommunicationService"));

        try {
            // A false return or a SecurityException means no onServiceConnected will follow, so
            // the failure is reported here.
            if (!context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                listener.onFail("start service fail");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            listener.onFail("start service fail");
        }
    }

    /**
     * Stops the running detection first, then closes the QChip connection that startDetectAnyTime
     * opened.
     */
    public void stopDetectAnyTime() {
        LogStaticWrapper.getLog().v("StopDetectAnyTime");
        PaxQChipAIDL.getInstance(context).stopQChip();
        disconnectQChip();
    }

    public void stopListeningService() {
        // Nothing happens unless bound; connected is cleared here because onServiceDisconnected
        // does not run for a client's own unbind.
        if (connected) {
            context.getApplicationContext().unbindService(serviceConnection);
            context.stopService(serviceIntent);
            connected = false;
        }
    }

    /**
     * Builds a bit mask: the value parsed from the character at index j is shifted left by j and
     * ORed in, and the cast keeps the low 8 bits. If "101" parses to 1, 0, 1 the mask is 1 | 0<<1
     * | 1<<2 = 5; a value above 1 also sets higher bits.
     */
    private byte encodeDetectMode(String mode) {
        if (HexUtil.isEmpty(mode))
            return (byte)0b00000000;
        final char[] chars = mode.toCharArray();
        int b = 0;
        for (int j = 0; j < chars.length; j++) {
            b |= (HexUtil.parseIntSafe(String.valueOf(chars[j])) << j);
        }
        return (byte)b;
    }

    private void disconnectQChip() {
        PaxQChipAIDL.getInstance(context).disconnect();
    }


    /**
     *
     * @return pkgName: BroadPOS APP 的包名
     */
    private static String findBroadPOSPackage(Context context) {
        // Merges installed apps matching both prefixes: one match gives its name, none gives an
        // empty string, and several give the MultiHostException sentinel.
        List<String> pList = AndroidUtil.lookForApps(context, "com.pax.us.pay.std");
        pList.addAll(AndroidUtil.lookForApps(context, "com.pax.us.pay.native"));
        if (pList.size() == 1)
            return pList.get(0);
        else if (pList.size() > 1)
            return "MultiHostException";
        else
            return "";
    }


    public interface StartListenerCallBack {
        void onSuccess();
        void onFail(String msg);
    }


    /**
     * onFail carries ResultConstant codes; onConnectService fires once the QChip link is up,
     * before doQchip is called.
     */
    public interface DetectAnyTimeListener {
        int STATE_NO_CACHE = 0; // 持续检测状态，无可读数据
        int STATE_HAS_INSERT_CACHE = 1; // 持续检测状态，有 IC 数据
        int STATE_HAS_SWIPE_CACHE = 2;  // 持续检测状态，有 Swipe 数据

        void onDetectCacheChange(int state);
        void onFail(int failCode, String msg);
        void onConnectService();
    }
}
