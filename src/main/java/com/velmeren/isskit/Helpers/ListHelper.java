/*
 * Collection helpers that take small delegate objects to test, map, key or compare items. Most of
 * them treat a null collection as empty and return a new list or a neutral value (false, null, 0
 * or empty text). A delegate, though, is called without a null check everywhere except in join.
 * Boolean answers pass through isTrue, so a delegate that answers null counts as false. The cursor
 * helpers walk an Android Cursor from its first row and can close it, and the class-based one
 * creates entities through reflection.
 */
package com.velmeren.isskit.Helpers;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small list operations driven by delegates: filter, map, group, sort, sum and join.
 */
public class ListHelper {
    private static final String DEFAULT_SEPARATOR = ", ";

    /**
     * Maps one item to a value (a condition, a key, a number or a text).
     */
    public interface ItemDelegate<T, R> {
        R getItem(T item);
    }

    /**
     * Negative, zero or positive like a Comparator; zero passes on to the next delegate.
     */
    public interface ItemCompareDelegate<T> {
        /**
         * A null result counts as zero as well.
         */
        Integer compare(T firstItem, T secondItem);
    }

    /**
     * Fills a new entity from the cursor's current row.
     */
    public interface ICursorMapper<T> {
        /**
         * Called once per row with a newly created entity, while the cursor is positioned on that
         * row.
         */
        void mapEntity(T entity, Cursor cursor);
    }

    /**
     * Null and false both give false, so unboxing never meets a null.
     */
    private static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    /**
     * Matching items keep their original order.
     */
    public static <T> List<T> filter(Collection<? extends T> list, ItemDelegate<? super T, Boolean> delegate) {
        List<T> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (T item : list) {
            if (isTrue(delegate.getItem(item))) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> T firstOrDefault(Collection<? extends T> list, ItemDelegate<? super T, Boolean> delegate) {
        if (list == null) {
            return null;
        }
        for (T item : list) {
            if (isTrue(delegate.getItem(item))) {
                return item;
            }
        }
        return null;
    }

    public static <T> boolean contains(Collection<? extends T> list, ItemDelegate<? super T, Boolean> delegate) {
        // Built on firstOrDefault, so a list whose only match is a null item gives false.
        return firstOrDefault(list, delegate) != null;
    }

    /**
     * Compares boxed values with equals, so values match by number rather than by reference, and a
     * null value matches items whose delegate gives null.
     */
    public static <T> boolean containsLong(Long value, Collection<? extends T> list, ItemDelegate<? super T, Long> delegate) {
        if (list == null) {
            return false;
        }
        for (T item : list) {
            Long itemValue = delegate.getItem(item);
            if (itemValue == null ? value == null : itemValue.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls list.contains once per value, so its cost grows with both sizes when list is a List;
     * an empty values collection gives false.
     */
    public static boolean containsAny(Collection<?> list, Collection<?> values) {
        if (list == null || values == null) {
            return false;
        }
        for (Object value : values) {
            if (list.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the text contains any of the keywords.
     */
    public static boolean containsKeywordFromList(String text, List<String> keywords) {
        if (TextUtils.isEmpty(text) || keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            // Empty keywords are skipped because every text contains the empty string. The match
            // is a case-sensitive substring test.
            if (!TextUtils.isEmpty(keyword) && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public static <T, R> List<R> select(Collection<? extends T> list, ItemDelegate<? super T, R> delegate) {
        List<R> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (T item : list) {
            // Gives one result per item, in the same order, null results included.
            result.add(delegate.getItem(item));
        }
        return result;
    }

    /**
     * Maps each object of the JSON array (other entries are left out).
     */
    public static <R> List<R> select(JSONArray array, ItemDelegate<JSONObject, R> delegate) {
        List<R> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for entries that are not objects, which is how those
            // entries are skipped.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(delegate.getItem(item));
            }
        }
        return result;
    }

    /**
     * Casts each item to the class; items of other classes are left out.
     */
    public static <T> List<T> convert(Class<T> tClass, Collection<?> list) {
        List<T> result = new ArrayList<>();
        if (list == null) {
            return result;
        }
        for (Object item : list) {
            // isInstance is false for null, so null items are dropped too.
            if (tClass.isInstance(item)) {
                result.add(tClass.cast(item));
            }
        }
        return result;
    }

    /**
     * Groups in the order the keys first appear.
     */
    public static <T, K> Map<K, List<T>> groupBy(Collection<? extends T> list, ItemDelegate<? super T, K> delegate) {
        Map<K, List<T>> result = new LinkedHashMap<>();
        if (list == null) {
            return result;
        }
        for (T item : list) {
            K key = delegate.getItem(item);
            // A null key gets its own group, since LinkedHashMap accepts a null key.
            List<T> group = result.get(key);
            if (group == null) {
                group = new ArrayList<>();
                result.put(key, group);
            }
            group.add(item);
        }
        return result;
    }

    /**
     * Keeps the first of equal items, in order.
     */
    public static <T> List<T> distinct(Collection<? extends T> list) {
        // LinkedHashSet removes duplicates by equals and hashCode and keeps first-seen order: [b,
        // a, b, c] gives [b, a, c].
        return list == null ? new ArrayList<T>() : new ArrayList<T>(new LinkedHashSet<T>(list));
    }

    /**
     * Sorts the list in place by the first delegate, ties broken by the next ones.
     */
    @SafeVarargs
    public static <T> void orderBy(List<T> list, final ItemCompareDelegate<? super T>... delegates) {
        if (list == null) {
            return;
        }
        // Collections.sort is stable, so items tied on every delegate keep their relative order;
        // with no delegates the order stays as it is.
        Collections.sort(list, new Comparator<T>() {
            @Override
            public int compare(T first, T second) {
                for (ItemCompareDelegate<? super T> delegate : delegates) {
                    Integer result = delegate.compare(first, second);
                    // Because of the int literal, result != 0 unboxes and compares the value, not
                    // the Integer reference.
                    if (result != null && result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * The last count items (all of them when the list is shorter).
     */
    public static <T> List<T> getSafeLastElementsOfList(List<T> list, int count) {
        if (list == null) {
            return new ArrayList<>();
        }
        int size = list.size();
        // For a list of size 5: count 2 gives the items at indexes 3 and 4, count 9 gives all
        // five, and a negative count counts as 0 and gives an empty list. Copying the subList view
        // separates the result from the source list.
        return new ArrayList<>(list.subList(Math.max(0, size - Math.max(count, 0)), size));
    }

    public static <T> double sumDouble(Collection<? extends T> list, ItemDelegate<? super T, Double> delegate) {
        double sum = 0;
        if (list != null) {
            for (T item : list) {
                Double value = delegate.getItem(item);
                // Null values count as 0.
                sum += value != null ? value : 0;
            }
        }
        return sum;
    }

    public static <T> int sumInt(Collection<? extends T> list, ItemDelegate<? super T, Integer> delegate) {
        int sum = 0;
        if (list != null) {
            for (T item : list) {
                Integer value = delegate.getItem(item);
                // Adds in int arithmetic, so a total above Integer.MAX_VALUE wraps around.
                sum += value != null ? value : 0;
            }
        }
        return sum;
    }

    public static <T> long sumLong(Collection<? extends T> list, ItemDelegate<? super T, Long> delegate) {
        long sum = 0;
        if (list != null) {
            for (T item : list) {
                Long value = delegate.getItem(item);
                sum += value != null ? value : 0;
            }
        }
        return sum;
    }

    /**
     * The largest value, or 0 for an empty list.
     */
    public static <T> int maxInt(Collection<? extends T> list, ItemDelegate<? super T, Integer> delegate) {
        return maxInt(list, 0, delegate);
    }

    /**
     * The largest value, or defaultValue for an empty list.
     */
    public static <T> int maxInt(Collection<? extends T> list, int defaultValue, ItemDelegate<? super T, Integer> delegate) {
        // Starting from null rather than defaultValue lets a list whose values all lie below
        // defaultValue still return its true maximum. Null values are skipped, so a list holding
        // only nulls returns defaultValue.
        Integer max = null;
        if (list != null) {
            for (T item : list) {
                Integer value = delegate.getItem(item);
                if (value != null && (max == null || value > max)) {
                    max = value;
                }
            }
        }
        return max != null ? max : defaultValue;
    }

    /**
     * The smallest value, or 0 for an empty list.
     */
    public static <T> int minInt(Collection<? extends T> list, ItemDelegate<? super T, Integer> delegate) {
        Integer min = null;
        if (list != null) {
            for (T item : list) {
                Integer value = delegate.getItem(item);
                if (value != null && (min == null || value < min)) {
                    min = value;
                }
            }
        }
        // With no non-null value the result is 0, which looks the same as a true minimum of 0.
        return min != null ? min : 0;
    }

    /**
     * Joins the non-empty texts of the items with ", ".
     */
    public static String join(Collection<?> list) {
        return join(list, DEFAULT_SEPARATOR);
    }

    public static String join(Collection<?> list, String separator) {
        return join(list, separator, null);
    }

    public static <T> String join(Collection<? extends T> list, ItemDelegate<? super T, Object> delegate) {
        return join(list, DEFAULT_SEPARATOR, delegate);
    }

    /**
     * Joins the texts that the delegate gives (the items themselves without one); null and empty
     * texts are left out.
     */
    public static <T> String join(Collection<? extends T> list, String separator, ItemDelegate<? super T, Object> delegate) {
        StringBuilder builder = new StringBuilder();
        if (list == null) {
            return "";
        }
        for (T item : list) {
            // Without a delegate, the item's own toString gives the text.
            Object value = delegate != null ? delegate.getItem(item) : item;
            String text = value != null ? value.toString() : null;
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            // The separator goes before every kept text except the first, so skipped items leave
            // no doubled separators: [a, null, b] gives "a, b".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Maps each row of the cursor; null results are left out. closeCursor closes it afterwards.
     */
    public static <T> List<T> processCursor(Cursor cursor, ItemDelegate<Cursor, T> delegate, boolean closeCursor) {
        List<T> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        try {
            // moveToFirst returns false for an empty cursor, so then the delegate is never called;
            // it also rewinds a cursor that was already moved.
            if (cursor.moveToFirst()) {
                do {
                    T item = delegate.getItem(cursor);
                    if (item != null) {
                        result.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when the delegate throws. With closeCursor
            // false the caller keeps the cursor, which is left past its last row.
            if (closeCursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Creates one entity of the class per row, fills it with the mapper and closes the cursor.
     */
    public static <T> List<T> processCursor(final Class<T> tClass, Cursor cursor, final ICursorMapper<T> mapper) {
        return processCursor(cursor, new ItemDelegate<Cursor, T>() {
            @Override
            public T getItem(Cursor row) {
                try {
                    // newInstance needs an accessible no-argument constructor. When it fails, the
                    // error is logged and the row gives null, which processCursor then leaves out.
                    T entity = tClass.newInstance();
                    mapper.mapEntity(entity, row);
                    return entity;
                } catch (InstantiationException | IllegalAccessException e) {
                    LogManager.log(e);
                    return null;
                }
            }
        }, true);
    }
}
