/*
 * A fluent builder around a HashMap. Each put stores into the wrapped map and returns the builder
 * for chaining. build hands back that same map instance, so later put calls on the builder still
 * change it.
 */
package com.pax.poscomm.posapi.internal;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder<K, V> {
    private final Map<K, V> map;

    public MapBuilder(HashMap<K, V> map) {
        this.map = map;
    }

    public static <K, V> MapBuilder<K, V> create() {
        return new MapBuilder<K, V>(new HashMap<K, V>());
    }

    public static <K, V> MapBuilder<K, V> create(int initialCapacity) {
        return new MapBuilder<K, V>(new HashMap<K, V>(initialCapacity));
    }

    public Map<K, V> build() {
        return map;
    }

    public MapBuilder<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }
}
