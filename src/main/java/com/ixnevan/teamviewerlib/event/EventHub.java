/*
 * Routes events within the process, from native code to Java listeners and from Java back to
 * native code. Callers in Java register EventListener instances per EventType. dispatch calls
 * every listener registered for that type, and forwards ids 10000–19999 to native code when native
 * code has registered for them. deliverOrQueue queues an event while its type has no listeners,
 * and addListener delivers that queue to the next listener. Native code calls into
 * handleEventCallback, which rebuilds an EventData from parallel key/value arrays and dispatches
 * it. The listeners map holds the lock that guards both the listener lists and the pending queues,
 * and listeners are always called after that lock is released.
 */
package com.ixnevan.teamviewerlib.event;

import android.util.SparseArray;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.NativeLibTvExt;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class EventHub
{
	/**
	 * Created lazily by getInstance, which each native callback also goes through.
	 */
	private static EventHub instance = null;
	
	/**
	 * Each list is an ArrayList, since addListener creates only ArrayLists, and the dispatch
	 * methods rely on that when they clone. Lists emptied by removeListener stay in the map. This
	 * map is also the lock that guards pendingEvents.
	 */
	private final Map<EventType, List<EventListener>> listeners = new EnumMap<EventType, List<EventListener>>(EventType.class);
	/**
	 * Filled only by deliverOrQueue while a type has no listeners. Drained in arrival order by the
	 * next addListener call for that type.
	 */
	private final Map<EventType, List<EventData>> pendingEvents = new EnumMap<EventType, List<EventData>>(EventType.class);
	
	/**
	 * Reverse lookup from a numeric id to its enum constant, built once, so ids that arrive from
	 * native code resolve in O(log n).
	 */
	private final SparseArray<EventType> typesById;
	private final SparseArray<EventParamKey> valuesById;
	
	private EventHub()
	{
		typesById = new SparseArray<EventType>();
		for (EventType t : EventType.values())
		{
			typesById.put(t.getValue(), t);
		}
		
		valuesById = new SparseArray<EventParamKey>();
		for (EventParamKey v : EventParamKey.values())
		{
			valuesById.put(v.getId(), v);
		}
	}
	
	/**
	 * The native side is initialized once, when the instance is created. If the library is missing
	 * or jniInit fails, this is only logged and the instance is still returned, so Java-only
	 * dispatch keeps working. Native init is not attempted again on later calls.
	 */
	public static final EventHub getInstance()
	{
		if (instance == null)
		{
			instance = new EventHub();
			
			if (!NativeLibTvExt.isLoaded())
			{
				Logging.d("EventHub", "getInstance(): cannot initialize native EventHub - native library not loaded");
			}
			else if (!jniInit())
			{
				Logging.d("EventHub", "getInstance(): cannot initialize native EventHub - init failed");
			}
		}
		
		return instance;
	}
	
	/**
	 * Uses the shared EventData.EMPTY, so listeners of a triggered event get no parameters.
	 */
	public final void trigger(EventType eventType)
	{
		dispatch(eventType, EventData.EMPTY);
	}
	
	/**
	 * Listeners run synchronously on the caller's thread, in the order they were registered. If no
	 * listener exists the event is dropped, unlike in deliverOrQueue.
	 */
	public final void dispatch(EventType eventType, EventData args)
	{
		ArrayList<EventListener> notify = null;
		
		synchronized (listeners)
		{
			List<EventListener> l = listeners.get(eventType);
			if (l != null)
			{
				// The list is copied under the lock and iterated outside it. A handler that calls
				// addListener or removeListener on the same thread therefore cannot change the
				// list being iterated, which would otherwise throw
				// ConcurrentModificationException.
				notify = (ArrayList<EventListener>) ((ArrayList<EventListener>)l).clone();
			}
		}
		
		if (notify != null)
		{
			for (EventListener handler : notify)
			{
				handler.onEvent(eventType, args);
			}
		}
		
		// events in the range 10000 - 19999 are also forwarded to native listeners
		int eventInt = eventType.getValue();
		// Native code is asked only after the Java listeners have run. For example,
		// EVENT_LOW_ON_MEMORY (10000) goes to native if jniIsEventRegistered returns true, while
		// EVENT_DISPLAY_CHANGE (1009) never reaches native code.
		if (NativeLibTvExt.isLoaded() && eventInt >= 10000 && eventInt <= 19999 && jniIsEventRegistered(eventInt))
		{
			triggerNative(eventInt, args);
		}
	}
	
	/**
	 * Flattens EventData into six pairs of parallel arrays, one pair per value kind, for JNI. It
	 * makes a counting pass so each array can be allocated at its exact size, then a second pass
	 * that fills them. ReferenceValue and EmptyValue entries stay on the Java side, and
	 * unrecognised kinds are logged and left out.
	 */
	private final void triggerNative(int eventInt, EventData args)
	{
		int nBooleans = 0, nInts = 0, nLongs = 0, nFloats = 0, nStrings = 0, nBufs = 0;
		{
			for (EventParamKey k : args.getKeys())
			{
				EventValue v = args.get(k);
				if (v instanceof BooleanValue)
				{
					nBooleans++;
				}
				else if (v instanceof IntValue)
				{
					nInts++;
				}
				else if (v instanceof LongValue)
				{
					nLongs++;
				}
				else if (v instanceof FloatValue)
				{
					nFloats++;
				}
				else if (v instanceof StringValue)
				{
					nStrings++;
				}
				else if (v instanceof ByteArrayValue)
				{
					nBufs++;
				}
				else if (v instanceof ReferenceValue || v instanceof EmptyValue)
				{
					// skip
				}
				else
				{
					Logging.d("EventHub", "triggerNativeEvent(): unknowm EventValue type: " + v.getClass().getName());
				}
			}
		}
		// Index i in each keys array belongs to index i in the matching values array. A kind with
		// no entries gets a zero-length array, not null.
		int[] booleanKeys = new int[nBooleans];
		boolean[] booleanValues = new boolean[nBooleans];
		int[] intKeys = new int[nInts];
		int[] intValues = new int[nInts];
		int[] longKeys = new int[nLongs];
		long[] longValues = new long[nLongs];
		int[] floatKeys = new int[nFloats];
		float[] floatValues = new float[nFloats];
		int[] stringKeys = new int[nStrings];
		String[] stringValues = new String[nStrings];
		int[] bufKeys = new int[nBufs];
		Object[] bufValues = new Object[nBufs];
		// copy
		{
			// This pass must classify values exactly as the counting pass did, and it relies on
			// args holding the same entries. Otherwise the indexes would not match the array
			// sizes.
			int iBooleans = 0, iInts = 0, iLongs = 0, iFloats = 0, iStrings = 0, iBufs = 0;
			for (EventParamKey k : args.getKeys())
			{
				int keyInt = k.getId();
				EventValue v = args.get(k);
				if (v instanceof BooleanValue)
				{
					booleanValues[iBooleans] = ((BooleanValue)v).getValue();
					booleanKeys[iBooleans] = keyInt;
					iBooleans++;
				}
				else if (v instanceof IntValue)
				{
					intValues[iInts] = ((IntValue)v).getValue();
					intKeys[iInts] = keyInt;
					iInts++;
				}
				else if (v instanceof LongValue)
				{
					longValues[iLongs] = ((LongValue)v).getValue();
					longKeys[iLongs] = keyInt;
					iLongs++;
				}
				else if (v instanceof FloatValue)
				{
					floatValues[iFloats] = ((FloatValue)v).getValue();
					floatKeys[iFloats] = keyInt;
					iFloats++;
				}
				else if (v instanceof StringValue)
				{
					stringValues[iStrings] = ((StringValue)v).getValue();
					stringKeys[iStrings] = keyInt;
					iStrings++;
				}
				else if (v instanceof ByteArrayValue)
				{
					// Byte arrays travel as Object[], and handleEventCallback casts them back to
					// byte[] when native code calls in.
					bufValues[iBufs] = ((ByteArrayValue)v).getData();
					bufKeys[iBufs] = keyInt;
					iBufs++;
				}
				else if (v instanceof ReferenceValue || v instanceof EmptyValue)
				{
					// skip
				}
				else
				{
					Logging.d("EventHub", "triggerNativeEvent(): unknowm EventValue type: " + v.getClass().getName());
				}
			}
		}
		// The library state is checked again before the native call, even though dispatch has
		// already checked it.
		if (NativeLibTvExt.isLoaded())
		{
			jniTriggerEvent(eventInt,
					booleanKeys, booleanValues,
					intKeys, intValues,
					longKeys, longValues,
					floatKeys, floatValues,
					stringKeys, stringValues,
					bufKeys, bufValues);
		}
	}
	
	
	
	
	/**
	 * Calls any current listeners like dispatch does, but when a type has no listeners the event
	 * is stored instead of dropped. The stored event goes to the next listener added for that
	 * type. Nothing is forwarded to native code here.
	 */
	public final void deliverOrQueue(EventType eventType, EventData args)
	{
		ArrayList<EventListener> notify = null;
		
		synchronized (listeners)
		{
			List<EventListener> handlers = listeners.get(eventType);
			if (handlers != null)
			{
				notify = (ArrayList<EventListener>) ((ArrayList<EventListener>)handlers).clone();
			}
			
			// An empty list counts as no listeners, which covers types whose listeners were all
			// removed. In that case notify is an empty copy and the loop below does nothing.
			if (handlers == null || handlers.size() <= 0)
			{
				List<EventData> eventQueue = pendingEvents.get(eventType);
				if (eventQueue != null)
				{
					eventQueue.add(args);
				}
				else
				{
					List<EventData> argList = new ArrayList<EventData>();
					argList.add(args);
					pendingEvents.put(eventType, argList);
				}
			}
		}
		
		if (notify != null)
		{
			for (EventListener handler : notify)
			{
				handler.onEvent(eventType, args);
			}
		}
	}
	
	/**
	 * Returns true only if the listener was not yet registered for this type, comparing by
	 * identity. Whether or not it was added, any queued events for the type are taken out and
	 * delivered to this listener alone, outside the lock. For example, two deliverOrQueue calls
	 * with no listener followed by addListener deliver both events, in order, to this listener. A
	 * listener added later receives neither.
	 */
	public final boolean addListener(EventListener listener, EventType eventType)
	{
		boolean result = false;
		ArrayList<EventData> notify = null;
		
		synchronized (listeners)
		{
			List<EventListener> l = listeners.get(eventType);
			if (l != null)
			{
				boolean contained = false;
				for (EventListener lstnr : l)
				{
					if (lstnr == listener)
					{
						contained = true;
						break;
					}
				}
				
				if (!contained)
				{
					l.add(listener);
					result = true;
				}
			}
			else
			{
				// A new type starts with a capacity-4 ArrayList, which keeps the ArrayList cast in
				// dispatch and deliverOrQueue valid.
				l = new ArrayList<EventListener>(4);
				l.add(listener);
				listeners.put(eventType, l);
				result = true;
			}
			
			List<EventData> eventQueue = pendingEvents.get(eventType);
			if (eventQueue != null)
			{
				notify = (ArrayList<EventData>) ((ArrayList<EventData>)eventQueue).clone();
				// The queue is cleared while the lock is held, so each queued event is delivered
				// only once, even when addListener runs on several threads at once.
				eventQueue.clear();
			}
		}
		
		if (notify != null)
		{
			for (EventData data : notify)
			{
				listener.onEvent(eventType, data);
			}
		}
		
		return result;
	}
	
	/**
	 * Removes the listener from every event type and returns true if it was found under at least
	 * one of them. The emptied lists stay in the map.
	 */
	public final boolean removeListener(EventListener listener)
	{
		boolean result = false;
		
		synchronized (listeners)
		{
			for (List<EventListener> l : listeners.values())
			{
				if (l != null)
				{
					boolean contained = false;
					for (EventListener lstnr : l)
					{
						if (listener == lstnr)
						{
							contained = true;
							break;
						}
					}
					
					if (contained)
					{
						result = true;
						l.remove(listener);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * True only for a non-empty list. Native code also reaches this through
	 * isEventRegisteredCallback.
	 */
	public final boolean hasListeners(EventType eventType)
	{
		synchronized (listeners)
		{
			List<EventListener> l = listeners.get(eventType);
			if (l != null && l.size() > 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	// lookups for ids coming from native code
	private final EventType findEventType(int id)
	{
		// SparseArray.get returns null for an id that was not registered.
		return typesById.get(id);
	}
	private final EventParamKey findValueType(int id)
	{
		return valuesById.get(id);
	}
	// called from jni, do not change signature
	private static void handleEventCallback(int event,
			int[] booleanKeys, boolean[] booleanValues,
			int[] intKeys, int[] intValues,
			int[] longKeys, long[] longValues,
			int[] floatKeys, float[] floatValues,
			int[] stringKeys, String[] stringValues,
			int[] bufKeys, Object[] bufValues)
	{
		// Unknown event ids are logged and dropped; unknown key ids resolve to null and are passed
		// through as such into the event data.
		EventHub eh = getInstance();
		EventType eventType = eh.findEventType(event);
		if (eventType == null)
		{
			Logging.d("EventHub", "handleEventCallback(): unknown event type: " + event);
			return;
		}
		// Each keys array is read in step with its values array, so native code must pass arrays
		// of equal length in each pair. The result goes through dispatch, so Java listeners run on
		// the thread that made this callback. Ids 10000–19999 may also be passed back to native
		// listeners.
		EventData args = new EventData();
		// copy data:
		//   booleans
		for (int i = 0; i < booleanKeys.length; ++i)
		{
			EventParamKey k = eh.findValueType(booleanKeys[i]);
			args.put(k, booleanValues[i]);
		}
		//   ints
		for (int i = 0; i < intKeys.length; ++i)
		{
			EventParamKey k = eh.findValueType(intKeys[i]);
			args.put(k, intValues[i]);
		}
		//   longs
		for (int i = 0; i < longKeys.length; ++i)
		{
			EventParamKey k = eh.findValueType(longKeys[i]);
			args.put(k, longValues[i]);
		}
		//   floats
		for (int i = 0; i < floatKeys.length; ++i)
		{
			EventParamKey k = eh.findValueType(floatKeys[i]);
			args.put(k, floatValues[i]);
		}
		//   strings
		for (int i = 0; i < stringKeys.length; ++i)
		{
			EventParamKey k = eh.findValueType(stringKeys[i]);
			args.put(k, stringValues[i]);
		}
		//   byte arrays
		for (int i = 0; i < bufKeys.length; ++i)
		{
			EventParamKey k = eh.findValueType(bufKeys[i]);
			// Each element must be a byte[], or the cast throws ClassCastException.
			args.put(k, (byte[])bufValues[i]);
		}
		
		eh.dispatch(eventType, args);
	}
	
	// called from jni, do not change signature
	private static boolean isEventRegisteredCallback(int nEvent)
	{
		// Native code uses this to ask whether Java has listeners for an event id. Only ids that
		// map to an EventType with a non-empty listener list answer true.
		EventHub eh = getInstance();
		EventType et = eh.findEventType(nEvent);
		if (et == null)
		{
			// unknown event register request
			return false;
		}
		return eh.hasListeners(et);
	}
	
	
	/**
	 * Each constant's number is the id shared with native code. Ids 10000–19999 may be forwarded
	 * to native listeners by dispatch. Values must stay unique, because typesById maps each value
	 * to one constant, and a duplicate would make the earlier constant unreachable from native
	 * ids.
	 */
	public enum EventType
	{
	    // 	EVENT_TYPE(VALUE)
	    
	    EVENT_ALL_WINDOWS_EVENTS(1),
	    EVENT_ALL_ANDROID_EVENTS(2),
	    
	    EVENT_MEETING_NEW_PARTICIPANT(1000),
	    EVENT_MEETING_REMOVED_PARTICIPANT(1001),
	    EVENT_MEETING_RESTART_CACHED_STREAM(1005),
	    EVENT_MEETING_MODIFY_STREAM_RIGHT(1006),
	    EVENT_MEETING_LOGIN_STATE(1008),
	    EVENT_DISPLAY_CHANGE(1009),
	    EVENT_SESSION_TERMINATE(1010),
	    EVENT_BUDDYLIST_LOGIN_STATE(1011),
	    EVENT_BUDDYLIST_MEETING_SCHEDULER_CHANGE(1012),
	    EVENT_MEETING_PARTICIPANT_MANAGER_SYNCHRONIZED(1013),
	    EVENT_TVSESSION_START(1014),
	    EVENT_TVSESSION_END(1015),
	    EVENT_DESKTOP_CHANGED(1016),
	    EVENT_MEETING_SETTINGSCHANGE(1017),
	    EVENT_MEETING_PROPERTYCHANGE(1018),
	    EVENT_MEETING_RESET_CACHED_STREAM(1019),
	    EVENT_NEWCLIENT_UP_AND_RUNNING(1020),
	    EVENT_MEETING_REQUEST_TIMEOUT(1021),
	    EVENT_MEETING_MODIFY_GENERAL_RIGHT(1022),
	    EVENT_TVSESSION_MEETING_STARTED(1023),
	    EVENT_FILESHAREWIDGET_REMOTE_FILE_ADDED(1024),
	    EVENT_PHONE_CONFERENCE_DATA_CHANGED(1025),
	    EVENT_WHITEBOARD_MODE_CHANGED(1026),
	    EVENT_SERVER_INFO_RECEIVED(1027),
	    EVENT_AUIDOVIDEO_SOURCE_ADDED(1028),
	    
	    EVENT_MIN_CAPACITY_CHANGED(1040),
	    EVENT_STATEFULLSESSION_STATE_CHANGED(1041),
	    EVENT_REMOTE_FILETRANSFER_MODULE_STARTED(1042),
	    EVENT_FILETRANSFER_UI_CLOSED(1043),
	    EVENT_REMOTECONTROL_UI_CLOSED(1044),
	    EVENT_RECEIVED_EVENTLOGMESSAGE(1045),
	    EVENT_SHOW_REMOTESUPPORT_WINDOW(1046),
	    EVENT_RS_PARTNER_RECONNECTING(1047),
	    EVENT_RS_PARTNER_RECONNECTED(1048),
	    EVENT_GUI_EXIT(1049),
	    EVENT_REFRESH_BUDDYLIST_VIEW(1050),
	    EVENT_BUDDYLIST_TFA_CHALLENGE(1051),
	    EVENT_SESSIONRECORDER_STATE_CHANGED(1052),
	    EVENT_SHOW_REMOTECONTROL_WINDOW(1053),
	    EVENT_REFRESH_ALERT_LIST(1054),
	    EVENT_BUDDYLIST_LOADING_COMPLETED(1055),
	    
	    EVENT_STREAM_IN_REGISTERED(1056),
	    
	    EVENT_STREAM_IN_SUBSCRIBED(1057),
	    
	    EVENT_STREAM_OUT_SUBSCRIBED(1058),
	    
	    EVENT_MEETING_ROUTER_AUTHENTICATION_NEEDED(1059),
	    
	    EVENT_ACCOUNT_PICTURE_CHANGED(1060),
	    
	    EVENT_VOIP_PLAYBACK_STARTED(1061),
	    EVENT_VOIP_TRANSMISSION_STARTED(1062),
	    
	    EVENT_DISCOVERY_BROWSE_RESPONSE(1063),
	    EVENT_DISCOVERY_UNBROWSE_RESPONSE(1064),
	    EVENT_DISCOVERY_PUBLISH_RESPONSE(1065),
	    EVENT_DISCOVERY_UNPUBLISH_RESPONSE(1066),
	    
	    EVENT_TVSESSION_RC_STARTED(1067),
	    EVENT_CLIENT_INFO_RECEIVED(1068),
	    EVENT_UPDATE_REMOTE_CONTROL_WAITINGROOM_TEXT(1069),
	    EVENT_STREAM_OUT_REGISTERED(1070),
	    
	    
	    // Events in the range 10000 - 19999 are forwarded to native listeners
	    EVENT_LOW_ON_MEMORY(10000),
	    EVENT_INPUT_DISABLED(10001),
	    EVENT_RESOLUTION_CHANGE(10002),
	    EVENT_TEAMVIEWER_UI_STARTED(10003),
	    EVENT_TEAMVIEWER_UI_CLOSED(10004),
	    EVENT_SESSION_CONNECTION_STATE_UPDATE(10006),
	    EVENT_PARTNER_LIST_LOGIN(10007),
	    EVENT_PARTNER_LIST_LOGIN_TRIGGERED(10008),
	    EVENT_PARTNER_LIST_LOGIN_FAILED(10009),
	    EVENT_PARTNER_LIST_LOGOFF(10010),
	    EVENT_SHEDULED_MEETING_LIST(10011),
	    EVENT_SHEDULED_MEETING_UPDATE(10012),
	    EVENT_SHEDULED_MEETING_REGISTER(10013),
	    EVENT_KEEP_ALIVE_STATE_CHANGED(10014),
	    EVENT_KEEP_ALIVE_RECONNECTING(10015),
	    
	    EVENT_SOFT_KEYBOARD_HIDDEN(10016),
	    EVENT_SOFT_KEYBOARD_SHOWN(10017),
	    EVENT_TIMER(10018),
	    
	    EVENT_CONNECTION_HISTORY_IS_VALID(10019),
	    
	    EVENT_REMOTE_WINDOWS_SESSION_INFO_RECEIVED(10020),
	    EVENT_MEETING_MEETING_INFO_UPDATE_RECEIVED (10021),
	    EVENT_MEETING_MEETING_CONFERENCE_DATA_RECEIVED (10022),
	    EVENT_MEETING_MEETING_CONFERENCE_NEW_DATA (10023),
	    EVENT_MEETING_DISPLAY_STATE_CHANGE (10024),
	    EVENT_MEETING_MEETING_SETTINGS_CHANGED (10025),
	    EVENT_MEETING_MEETING_STREAM_RIGHTS_CHANGED (10026),
	    EVENT_MEETING_CHAT_MESSAGE_RECEIVED(10027),
	    EVENT_MEETING_CONFERENCE_LIST_RECEIVED(10028),
	    EVENT_MEETING_CONFERENCE_SESSION_ID_RECEIVED(10029),
	    EVENT_MEETING_CONFERENCE_CUSTOM_TEXT_RECEIVED(10030),
	    EVENT_MEETING_CONFERENCE_DISPLAY_MODE_RECEIVED(10031),
	    EVENT_MEETING_CONFIRM_SESSION_RECORDING_RECEIVED(10036),

	    EVENT_AUDIO_NEW_INCOMING_AUDIO(10039),
	    EVENT_SESSION_RESUME(10040),
	    EVENT_SESSION_PAUSE(10041),
	    EVENT_SESSION_SHUTDOWN(10042),
	    EVENT_COMMENT_SESSION(10043),
	    
	    EVENT_SHOW_NON_COMMERCIAL(10044),
	    EVENT_RECONNECT_SUCCEEDED(10046),
	    
	    EVENT_FILETRANSFER_SESSION_STARTED(10047),
	    EVENT_FILETRANSFER_SESSION_CLOSED_BY_PARTNER(10048),
	    EVENT_FILETRANSFER_CONNECTION_ESTABLISHED(10049),
	    EVENT_FILETRANSFER_DOWNLOAD_STARTED(10050),
	    EVENT_FILETRANSFER_DOWNLOAD_COMPLETED(10051),
	    
	    EVENT_SETTINGS_CHANGED(10052),
	    
	    EVENT_CHAT_MESSAGE_RECEIVED(10053),
	    EVENT_CHAT_SEND_MESSAGE(10054),
	    EVENT_CHAT_SENDING_STATUS(10055),
	    
	    EVENT_RS_INFO_MESSAGE(10056),
	    EVENT_RS_MODULE_INITIALIZED(10057),
	    EVENT_RS_MODULE_STARTED(10058),
	    EVENT_RS_MODULE_STOPPED(10059),
	    
	    EVENT_RS_FILETRANSFER_ACTION(10060),
	    
	    EVENT_PARTNER_LIST_LOGIN_TFA_REQUEST(10061),
	    
	    EVENT_RS_MEDIAPROJECTION_TOKEN_NEEDED(10062),
	    
	    EVENT_APP_TASK_REMOVED(10063),
	    EVENT_SCALING_FACTOR_CHANGED(10064),
	    
	    EVENT_RS_ADDON_INSTALLATION_REQUEST(10065),
	    EVENT_RS_SCREENGRABBING_STARTED(10066),
	    
	    EVENT_RS_UNINSTALL_PACKAGE(10067),
	    EVENT_RS_UNINSTALL_PACKAGE_RESULT(10068),

	    EVENT_RS_ACCESS_CONTROL_CONFIRMATION_REQUEST(10069),
	    EVENT_RS_ACCESS_CONTROL_CONFIRMATION_RESULT(10070),
	    EVENT_RS_SCREENSHARING_RESULT(10071),

	    EVENT_HOST_ASSIGNMENT_STARTED(10072),
	    EVENT_HOST_ASSIGNMENT_STOPPED(10073),

	    EVENT_TEAMVIEWER_APP_STARTED(10074);
	    
	    private final int value;
	    
	    private EventType(int value)
	    {
	        this.value = value;
	    }
	    
	    public int getValue()
	    {
	        return value;
	    }
	}
	
	
	/**
	 * Called only once, from getInstance when the instance is created. A false result is logged
	 * and not retried.
	 */
	private static native boolean jniInit();
	/**
	 * Receives the parallel arrays built by triggerNative, with each keys array matching its
	 * values array in length.
	 */
	private static native void jniTriggerEvent(int event,
			int[] booleanKeys, boolean[] booleanValues,
			int[] intKeys, int[] intValues,
			int[] longKeys, long[] longValues,
			int[] floatKeys, float[] floatValues,
			int[] stringKeys, String[] stringValues,
			int[] bufKeys, Object[] bufValues);
	/**
	 * Lets dispatch skip building the arrays for events that native code does not listen for.
	 */
	private static native boolean jniIsEventRegistered(int eventType);
}
