/*
 * Holds a key fixed at construction and a value that setValue can replace, exposing both through
 * the Map.Entry interface.
 */
package com.velmeren.UI.Shared.Components;

import java.util.Map;

/**
 * A key with a value, e.g. an option id with its display text; shown in option lists by its value.
 */
public class KeyValueHolder<K, V> implements Map.Entry<K, V> {
    private final K mKey;
    private V mValue;

    public KeyValueHolder(K key, V value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public K getKey() {
        return mKey;
    }

    @Override
    public V getValue() {
        return mValue;
    }

    @Override
    public V setValue(V value) {
        V oldValue = mValue;
        mValue = value;
        return oldValue;
    }

    @Override
    public String toString() {
        // String.valueOf prints a null value as the text "null" instead of throwing.
        return String.valueOf(mValue);
    }
}
