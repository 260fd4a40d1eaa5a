/*
 * Delivers BroadPOS status broadcasts to one app listener. A process-wide singleton on the
 * application context creates its receiver once. setReceiverListener registers that receiver when
 * given a listener and unregisters it when given null. Each matching broadcast becomes a
 * ReceiverResult whose code is translated through ReceiverResultCode.codeMap.
 */
package com.pax.poslink.broadpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.pax.poslink.log.FileLogger;

public class BroadPOSReceiverHelper {
    private Context context;
    private BroadcastReceiver receiver;

    private ReceiverListener listener;
    private static BroadPOSReceiverHelper instance;

    private BroadPOSReceiverHelper(Context context) {
        this.context = context;
        initReceiver();
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pax.broadcast.poslink");
        // The payment app, another package, sends the broadcast, so the receiver is exported; from
        // Android 14 on, a receiver registered without saying so throws SecurityException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Later calls reuse the first instance and ignore the context they pass.
     */
    public static synchronized BroadPOSReceiverHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BroadPOSReceiverHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     *
     * @param listener 传入 null 表示取消 Listener
     */
    public void setReceiverListener(ReceiverListener listener) {
        // Passing null unregisters, which Android rejects with IllegalArgumentException if the
        // receiver was never registered, so null should follow an earlier non-null call.
        this.listener = listener;
        if (listener == null)
            unregisterReceiver();
        else
            registerReceiver();
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.pax.broadcast.poslink".equals(intent.getAction())) {
                    FileLogger.i("BroadCast", "Receive Broadcast");

                    ReceiverResult result = new ReceiverResult();
                    // A missing code extra reads as 0 and is translated like any other code; a
                    // code not in codeMap becomes -1, and a missing message extra leaves message
                    // null.
                    int code = intent.getIntExtra("code", 0);
                    if (ReceiverResultCode.codeMap.containsKey(code))
                        result.setCode(ReceiverResultCode.codeMap.get(code));
                    else
                        result.setCode(-1);
                    result.setMessage(intent.getStringExtra("message"));
                    // When no listener is set, the result is dropped.
                    if (listener != null)
                        listener.onReceiverFromBroadPOS(result);
                }
            }
        };
    }


    public interface ReceiverListener {
        void onReceiverFromBroadPOS(ReceiverResult result);
    }
}
