/*
 * Fluent helper that fills a HashMap through chained put calls and returns that same map from
 * getMap.
 */
package com.pax.poslink.device;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder2<K, V> {
    private final Map<K, V> map;

    /**
     * The given map is stored, not copied, so every put also changes the caller's map.
     */
    public MapBuilder2(HashMap<K,V> map) {
        this.map = map;
    }

    public static<K, V> MapBuilder2<K, V> create() {
        return new MapBuilder2<>(new HashMap<K, V>());
    }

    public MapBuilder2<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    public Map<K, V> getMap() {
        return map;
    }
}
