/*
 * Static registry of callbacks that are told when a POS command starts and finishes processing;
 * anyone may register, but only this package can notify.
 */
package com.pax.poslink.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class POSListenerEvent {

    private static List<Event> listeners = Collections.synchronizedList(new ArrayList<Event>());

    public interface Event {

        void onStartProcess(String msg);

        void onFinishProcess(String msg);
    }

    static void notifyFinishProcess(String msg) {
        // Looping over an array snapshot lets a callback register or unregister listeners without
        // disturbing the loop.
        for (Event e : listeners.toArray(new Event[0])) {
            e.onFinishProcess(msg);
        }
    }

    static void notifyStartProcess(String msg) {
        for (Event listener : listeners.toArray(new Event[0])) {
            listener.onStartProcess(msg);
        }
    }

    public static void registerEvent(Event event) {
        listeners.add(event);
    }

    public static void unregisterEvent(Event event) {
        listeners.remove(event);
    }

    public static void unregisterAll() {
        listeners.clear();
    }
}
