package com.pax.poslink.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Byte list and lookup helpers for the receive loops.
 */
public class ArrayUtil {

    public static void addByteArray(List<Byte> list, byte[] data) {
        addByteArray(list, data, 0, data.length);
    }

    public static void addByteArray(List<Byte> list, byte[] data, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            list.add(data[i]);
        }
    }

    public static byte[] byteListToArray(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    public static int countOccurrences(Byte[] array, byte value) {
        int count = 0;
        for (Byte b : array) {
            if (b != null && b == value) {
                count++;
            }
        }
        return count;
    }

    public static <K, V> List<K> getKeyListFromValue(Map<K, V> map, V value) {
        List<K> keys = new ArrayList<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getValue() == null ? value == null : entry.getValue().equals(value)) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    public static <T> boolean listContainsSubList(List<T> list, List<T> subList) {
        return list.containsAll(subList);
    }
}
