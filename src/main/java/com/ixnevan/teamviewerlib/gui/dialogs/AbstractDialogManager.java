package com.ixnevan.teamviewerlib.gui.dialogs;

import com.ixnevan.corelib.logging.Logging;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * 
 * This is the abstract dialog manager. The main usage is to store the registered Dialogevents.
 * Register an event is storing a DialogCallback to a corresponding DialogEvent.
 * By registering an event we want to handle the method when we get an benefited DialogEvent.
 */
public abstract class AbstractDialogManager implements DialogManager {

	/**
	 * Keeps events with no duplicates, as judged by equals.
	 */
	private ArrayList<DialogEvent> registeredEvents = new ArrayList<DialogEvent>();
	
	@Override
	public final void registerEvent(Object obj, DialogEvent event) {
		if(!containsEvent(event)) {
			registeredEvents.add(event);
		}
		
		try {
			// getField sees only public fields, including inherited ones. A missing or non-public
			// field only logs and registers no callback.
			Field f = obj.getClass().getField(event.getEventName());
			f.setAccessible(true);
			// A field that is not a DialogCallback throws ClassCastException, which is not caught
			// here.
			DialogCallback callback = (DialogCallback)f.get(obj);
			DialogClickHub.getInstance().addListener(callback, event);
		} catch (IllegalArgumentException e) {
			Logging.d("TVDialogUtils", "addDialogEvent(): IllegalArgumentException during Reflection");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Logging.d("TVDialogUtils", "addDialogEvent(): IllegalAccessException during Reflection");
		} catch (NoSuchFieldException e) {
			Logging.d("TVDialogUtils", "addDialogEvent(): NoSuchFieldException during Reflection");
		}
	}
	
	@Override
	public final void registerStaticEvent(Class<?> clazz, DialogEvent event) {
		if(!containsEvent(event)) {
			registeredEvents.add(event);
		}
		
		try {
			Field f = clazz.getField(event.getEventName());
			f.setAccessible(true);
			// Passing null reads a static field; an instance field here throws
			// NullPointerException, which is not caught.
			DialogCallback callback = (DialogCallback)f.get(null);
			DialogClickHub.getInstance().addListener(callback, event);
		} catch (IllegalArgumentException e) {
			Logging.d("TVDialogUtils", "addDialogEvent(): IllegalArgumentException during Reflection");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Logging.d("TVDialogUtils", "addDialogEvent(): IllegalAccessException during Reflection");
		} catch (NoSuchFieldException e) {
			Logging.d("TVDialogUtils", "addDialogEvent(): NoSuchFieldException during Reflection");
		}
	}
	
	private final boolean containsEvent(DialogEvent event) {
		for (DialogEvent e : registeredEvents) {
			if (e.equals(event)) return true;
		}
		return false;
	}
}
