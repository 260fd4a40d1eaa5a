/*
 * Process-wide singleton that binds to a service by package name and holds a Messenger to it for
 * one-way messages. When the bind completes, it starts a HandlerThread and sends the service a
 * client Messenger as replyTo. Messages that come back get only the default Handler processing.
 * PaxAIDLConnection uses sendToService to reach a service whose reported version is below 1.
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
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pax.poslink.util.LogStaticWrapper;

public class MessengerConnection {
    private static String serviceAction = "com.pax.POSLinkMessengerService";
    private static MessengerConnection instance;

    String successResult = "SUCC";
    String timeoutResult = "CONNECT TIMEOUT";

    private Context context;
    private Messenger serviceMessenger = null;
    private Messenger clientMessenger;

    /**
     * bindRequested tracks whether unbindService is due. connected is separate because only
     * onServiceConnected sets it.
     */
    private volatile boolean bindRequested;
    private volatile boolean connected;

    private Handler handler;
    private HandlerThread handlerThread;
    private ConditionVariable connectLock;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceConnected");
            serviceMessenger = new Messenger(service);

            handlerThread = new HandlerThread("MessengerConnection");
            handlerThread.start();
            // register the client messenger with the service
            Message helloMsg = Message.obtain(null, 1);
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            clientMessenger = new Messenger(handler);
            helloMsg.replyTo = clientMessenger;
            sendToService(helloMsg);

            connected = true;
            connectLock.open();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceDisconnected");
        }
    };

    private MessengerConnection(Context context) {
        this.context = context;
    }


    public synchronized static MessengerConnection getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, not the caller's, since the instance lives as long
            // as the process.
            instance = new MessengerConnection(context.getApplicationContext());
        }
        return instance;
    }

    public String connect(String packageName) {
        connectLock = new ConditionVariable();
        // When already connected, the existing binding is reused and no new bind is made.
        if (connected) {
            return successResult;
        }
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction(serviceAction);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Recorded so disconnect unbinds even if onServiceConnected has not run yet.
        bindRequested = true;

        if (connected) {
            return successResult;
        } else {
            return timeoutResult;
        }
    }

    public void disconnect() {
        if (bindRequested) {
            context.unbindService(serviceConnection);
            serviceMessenger = null;
            bindRequested = false;
            // handlerThread exists only after onServiceConnected, so it is quit only when
            // connected is set.
            if (connected) {
                handlerThread.quit();
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                }
            }
            connected = false;
        }
    }

    /**
     * Returns false rather than throwing when there is no service messenger (before a bind
     * completes or after disconnect) and when send fails. PaxAIDLConnection.cancelTrans retries on
     * false.
     */
    public boolean sendToService(Message msg) {
        try {
            if (serviceMessenger == null) {
                return false;
            }
            serviceMessenger.send(msg);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return false;
    }

}
