package com.ixnevan.teamviewerlib.gui.dialogs;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Map the dialog events to their corresponding DialogCallback and store them.
 */
public class DialogClickHub {
	private static DialogClickHub instance;
	private final Map<DialogEvent, List<DialogCallback>> listenersByEvent = new HashMap<DialogEvent, List<DialogCallback>>();
	/**
	 * Ids start at 10001. The increment is not synchronized and wraps on overflow.
	 */
	private int idCounter; /* counts the generated ids for the Dialogs so we don't have overlaps */

	private DialogClickHub() {
		idCounter = 10000;
	}

	/**
	 * Lazy creation without locking; two threads calling this at once could each build an
	 * instance.
	 */
	public static final DialogClickHub getInstance() {
		if (instance == null) {
			instance = new DialogClickHub();
			Logging.b("DialogClickHub", "created");
		}
		return instance;
	}
	
	public DialogId createDialogId() {
		return new DialogId(++idCounter,0);
	}

	/**
	 * add a Listener to the map with the corresponding DialogEvent.
	 * Since its possible that we get registered events which are same, we first test if the map already contains the event as key.
	 */
	public final boolean addListener(DialogCallback listener, DialogEvent event) {
		synchronized (listenersByEvent) {
			List<DialogCallback> listeners = listenersByEvent.get(event);
			if (listeners != null) {
				boolean bExists = false;
				for (DialogCallback l : listeners) {
					// Compares by identity, so the same callback object is added only once per
					// event.
					if (l == listener) {
						bExists = true;
						break;
					}
				}
				if (!bExists) {
					listeners.add(listener);
					return true;
				}
				else {
					return false;
				}
			}

			listeners = new ArrayList<DialogCallback>();
			listeners.add(listener);
			listenersByEvent.put(event, listeners);
			return true;
		}
	}

	public final void dispatch(DialogEvent event, DialogHandle handle) {
		DialogEvent registeredEvent = null;
		// The key scan runs outside the lock. Concurrent add or remove can throw
		// ConcurrentModificationException here.
		for (DialogEvent d : listenersByEvent.keySet()) {
			if (d.sameTargetAs(event)) {
				registeredEvent = d;
				break;
			}
		}
		
		if (registeredEvent != null) {
			List<DialogCallback> listeners;
			synchronized (listenersByEvent) {
				listeners = listenersByEvent.get(registeredEvent);
			}
			if (listeners != null) {
				// The list is iterated outside the lock. A listener added during dispatch can
				// throw ConcurrentModificationException.
				for (DialogCallback listener : listeners) {
					listener.onResult(handle);
				}
			}
		}
	}

	/**
	 * Removes every event registered for the dialog, whatever its button. It takes no lock.
	 */
	public void removeListenersFor(DialogId dialogId) {
		List<DialogEvent> del = new LinkedList<DialogEvent>();
		//gather all events
		for(DialogEvent de : listenersByEvent.keySet()) {
			if(de.getDialogId().equals(dialogId)) {
				del.add(de);
			}
		}
		
		for(DialogEvent de : del) {
			listenersByEvent.remove(de);
		}
	}
}
