/*
 * Wraps LocalBroadcastManager, using the application context from setup, and adds a table of
 * sticky intents by action plus a record of the actions each receiver observes. A sticky send
 * stores the intent so that observeStickyBroadcast can replay it to later receivers on the main
 * thread. The per-receiver record stops repeated observe calls from registering an action twice,
 * and unregistering drops the whole record. Entity changes and permission requests are sent as
 * plain events built here.
 */
package com.velmeren.isskit.Helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * App-wide events by name, sent and received inside the process. A sticky event is kept until
 * it is cleared and is handed to each receiver that starts observing it.
 */
public class BroadcastManager extends ActivityManagerBase {
    /**
     * Extra key under which broadcastEntityChanges stores the changed class.
     */
    private static final String ENTITY_CLASS_EXTRA_NAME = "ENTITY_CLASS";

    /**
     * Latest sticky intent per action, guarded by its own lock; a later sticky send of the same
     * action replaces the earlier intent.
     */
    private static final Map<String, Intent> sStickyIntents = new HashMap<>();
    /**
     * Actions each receiver is registered for, guarded by its own lock, so observeBroadcasts can
     * skip actions already registered.
     */
    private static final Map<BroadcastReceiver, Set<String>> sRegistrations = new HashMap<>();
    /**
     * Main-looper handler that moves sends and sticky replays onto the main thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void setup(Context context) {
        ActivityManagerBase.setup(context);
    }

    private static LocalBroadcastManager getManager() {
        Context context = getApplicationContext();
        // Null before setup, in which case every send and observe call does nothing.
        return context != null ? LocalBroadcastManager.getInstance(context) : null;
    }

    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager manager = getManager();
        if (manager != null) {
            manager.sendBroadcast(intent);
        }
    }

    /**
     * On the main thread the send happens at once; from another thread it is posted and happens
     * after this method returns.
     */
    public static void sendBroadcastOnMainThread(final Intent intent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sendBroadcast(intent);
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendBroadcast(intent);
                }
            });
        }
    }

    public static void sendStickyBroadcast(Intent intent) {
        synchronized (sStickyIntents) {
            // The intent is stored before sending, so a receiver that starts observing during the
            // send still finds it.
            sStickyIntents.put(intent.getAction(), intent);
        }
        sendBroadcast(intent);
    }

    public static void clearStickyBroadcast(String action) {
        synchronized (sStickyIntents) {
            // Clearing only stops future replays; receivers that already got the intent are
            // unaffected.
            sStickyIntents.remove(action);
        }
    }

    public static void clearAllStickyBroadcastsWithPrefix(String prefix) {
        synchronized (sStickyIntents) {
            // Iterates over a copy of the keys so entries can be removed inside the loop. For
            // example, the prefix "SYNC_" clears "SYNC_DONE" but not "PRE_SYNC_".
            for (String action : new ArrayList<>(sStickyIntents.keySet())) {
                if (action != null && action.startsWith(prefix)) {
                    sStickyIntents.remove(action);
                }
            }
        }
    }

    /**
     * Registers (observe true) or unregisters the receiver for the given event.
     */
    public static void observeBroadcast(boolean observe, String action, BroadcastReceiver receiver) {
        observeBroadcasts(observe, receiver, action);
    }

    /**
     * Registers the receiver for the given events (observe true), or unregisters it from all its
     * events (observe false); an event is named by its toString. A receiver is registered once
     * per event however often it is observed.
     */
    public static void observeBroadcasts(boolean observe, BroadcastReceiver receiver, Object... actions) {
        LocalBroadcastManager manager = getManager();
        if (manager == null || receiver == null) {
            return;
        }
        synchronized (sRegistrations) {
            if (!observe) {
                // Unregistering removes all of the receiver's actions at once, whichever action
                // was passed.
                manager.unregisterReceiver(receiver);
                sRegistrations.remove(receiver);
                return;
            }
            Set<String> registered = sRegistrations.get(receiver);
            if (registered == null) {
                registered = new HashSet<>();
                sRegistrations.put(receiver, registered);
            }
            IntentFilter filter = new IntentFilter();
            for (Object action : actions) {
                // Set.add returns false for an action already recorded, so observing A and then A
                // and B adds a second registration for B alone.
                if (action != null && registered.add(action.toString())) {
                    filter.addAction(action.toString());
                }
            }
            // An empty filter is not registered, so a call that adds no new action leaves the
            // receiver as it was.
            if (filter.countActions() > 0) {
                manager.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * Like observeBroadcast; on registering, a kept sticky event is handed to the receiver on the
     * main thread.
     */
    public static void observeStickyBroadcast(boolean observe, String action, final BroadcastReceiver receiver) {
        // Registration comes first, so live events sent after this call reach the receiver
        // normally.
        observeBroadcast(observe, action, receiver);
        if (!observe) {
            return;
        }
        final Intent stickyIntent;
        // The intent is read under the lock, and the replay happens after the lock is released.
        synchronized (sStickyIntents) {
            stickyIntent = sStickyIntents.get(action);
        }
        if (stickyIntent != null) {
            // The replay is always posted, even on the main thread, so onReceive runs after this
            // method returns.
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The receiver gets the application context, not an activity.
                    receiver.onReceive(getApplicationContext(), stickyIntent);
                }
            });
        }
    }

    /**
     * Announces that the stored rows of the entity class changed.
     */
    public static void broadcastEntityChanges(Class entityClass) {
        // SyncableEntity supplies a separate event name per class, so observers listen per entity
        // type.
        Intent intent = new Intent(SyncableEntity.getDataDidChangeEventName(entityClass));
        intent.putExtra(ENTITY_CLASS_EXTRA_NAME, entityClass);
        sendBroadcast(intent);
    }

    public static void requestPermissions(int requestId, String... permissions) {
        // Sent as a plain, not sticky, event, so only receivers registered at send time see the
        // request.
        Intent intent = new Intent("RUNTIME_PERMISSION_REQUEST");
        intent.putExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", requestId);
        intent.putExtra("EXTRA_RUNTIME_PERMISSIONS_LIST", permissions);
        sendBroadcast(intent);
    }

    /**
     * propagateEvent: the grant result is sent on as a sticky RUNTIME_PERMISSION_GRANTED event
     * that carries this flag.
     */
    public static void requestPermissions(int requestId, String[] permissions, boolean propagateEvent) {
        Intent intent = new Intent("RUNTIME_PERMISSION_REQUEST");
        intent.putExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", requestId);
        intent.putExtra("EXTRA_RUNTIME_PERMISSIONS_LIST", permissions);
        intent.putExtra("PROPAGATE_EVENT", propagateEvent);
        sendBroadcast(intent);
    }
}
