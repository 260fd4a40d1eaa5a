/*
 * Typed key/value bag for one event. Each put overload wraps the raw value in the matching
 * EventValue subclass and stores it under its key, replacing any earlier value of any type under
 * that key. The typed getters unwrap the value again, and fall back to a default when the key is
 * missing or holds another subclass.
 */
package com.ixnevan.teamviewerlib.event;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * The typed values that travel with one event, by key. Values are wrapped in their
 * {@link EventValue} subclass so the hub can forward them to native listeners.
 */
public class EventData
{
    /**
     * Shared and read-only, since it is backed by Collections.emptyMap; calling put on it throws
     * UnsupportedOperationException.
     */
    public static final EventData EMPTY = new EventData(Collections.<EventParamKey, EventValue>emptyMap());

    private final Map<EventParamKey, EventValue> values;

    public EventData()
    {
        // An EnumMap keeps keys in EventParamKey declaration order, so getKeys iterates in that
        // order; a null key throws NullPointerException.
        this(new EnumMap<EventParamKey, EventValue>(EventParamKey.class));
    }

    private EventData(Map<EventParamKey, EventValue> values)
    {
        this.values = values;
    }

    public final void put(EventParamKey key, boolean value)
    {
        values.put(key, new BooleanValue(value));
    }

    public final void put(EventParamKey key, int value)
    {
        values.put(key, new IntValue(value));
    }

    public final void put(EventParamKey key, long value)
    {
        values.put(key, new LongValue(value));
    }

    public final void put(EventParamKey key, float value)
    {
        values.put(key, new FloatValue(value));
    }

    public final void put(EventParamKey key, String value)
    {
        values.put(key, new StringValue(value));
    }

    public final void put(EventParamKey key, byte[] value)
    {
        values.put(key, new ByteArrayValue(value));
    }

    public final void put(EventParamKey key, ReferenceValue.Reference value)
    {
        values.put(key, new ReferenceValue(value));
    }

    public final Set<EventParamKey> getKeys()
    {
        // A live view of the map, not a copy, so later puts show up in it.
        return values.keySet();
    }

    public final EventValue get(EventParamKey key)
    {
        return values.get(key);
    }

    /** The value, or false when the key is missing or holds another type. */
    public final boolean getBoolean(EventParamKey key)
    {
        EventValue v = values.get(key);
        return v instanceof BooleanValue && ((BooleanValue) v).getValue();
    }

    public final int getInt(EventParamKey key)
    {
        EventValue v = values.get(key);
        // Types are never widened: a key put as long 5 gives 0 here, and getLong on a key put as
        // int gives 0 as well.
        return v instanceof IntValue ? ((IntValue) v).getValue() : 0;
    }

    public final long getLong(EventParamKey key)
    {
        EventValue v = values.get(key);
        return v instanceof LongValue ? ((LongValue) v).getValue() : 0;
    }

    public final String getString(EventParamKey key)
    {
        EventValue v = values.get(key);
        // Null both when the key is missing and when a StringValue holds null.
        return v instanceof StringValue ? ((StringValue) v).getValue() : null;
    }

    /** The object put as a {@link ReferenceValue.Reference}, or null. */
    public final Object getObject(EventParamKey key)
    {
        EventValue v = values.get(key);
        return v instanceof ReferenceValue ? ((ReferenceValue) v).getReference() : null;
    }
}
