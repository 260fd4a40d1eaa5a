package com.pax.poscomm.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArrayUtil {

    public static void addByteArray(List<Byte> byteList, byte[] arrByteToAdd) {
        addByteArray(byteList, arrByteToAdd, 0, arrByteToAdd.length);
    }

    /**
     * endIndex is exclusive; indexes outside the array throw.
     */
    public static void addByteArray(List<Byte> byteList, byte[] arrByteToAdd, int startIndex, int endIndex) {
        for (int i=startIndex; i<endIndex; i++){
            byteList.add(arrByteToAdd[i]);
        }
    }

    public static byte[] byteListToArray(List<Byte> byteList) {
        byte[] result = new byte[byteList.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = byteList.get(index);
        }
        return result;
    }

    /**
     * Null elements throw NullPointerException.
     */
    public static int countOccurrences(Byte[] byteArr, Byte character){
        int count = 0;
        for (Byte element : byteArr){
            if (element.equals(character)){
                count++;
            }
        }
        return count;
    }

    public static <K, V> List<K> getKeyListFromValue(Map<K, V> map, V value) {
        List<K> keyList = new ArrayList<K>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // A null value in the map throws here.
            if (entry.getValue().equals(value)) {
                keyList.add(entry.getKey());
            }
        }
        return keyList;
    }

    public static boolean isArrayClean(byte [] arrByteToCheck){
        for (byte element: arrByteToCheck){
            if (element!=0){
                return false;
            }
        }
        return true;
    }

    /**
     * Duplicates in checkList make the sizes differ, so a checkList like [a, a] yields false even
     * when a is in parentList.
     */
    public static <T> boolean listContainsSubList(List<T> parentList, List<T> checkList) {
        // Convert the list to a HashSet to remove duplicates
        Set<T> uniqueSet = new HashSet<>(parentList);

        // Retain only the elements in the set that are also in the list
        uniqueSet.retainAll(checkList);

        // If the size of the retained set is equal to the size of the list, then all elements in the list are in the set
        return uniqueSet.size() == checkList.size();
    }
}
