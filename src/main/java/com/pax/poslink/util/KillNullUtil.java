/*
 * Walks the public instance fields of an object by reflection and sets each null String field to
 * an empty string. It also descends into any non-null field value whose class is in a com.pax.
 * package.
 */
package com.pax.poslink.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Replaces null String fields of a request (and of its nested field objects) with "", so the
 * packers never write "null".
 */
public class KillNullUtil {

    public static void killNull(Object obj) throws IllegalAccessException {
        if (obj == null) {
            return;
        }
        // getFields lists only public fields, inherited ones included, so private or protected
        // Strings are left untouched.
        for (Field field : obj.getClass().getFields()) {
            // Static fields are shared by every instance, and final fields cannot be assigned
            // through Field.set, so both are skipped.
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            Class<?> type = field.getType();
            Object value = field.get(obj);
            if (type == String.class) {
                if (value == null) {
                    field.set(obj, "");
                }
            } else if (value != null && type.getName().startsWith("com.pax.") && !type.isEnum()) {
                killNull(value);
            }
        }
    }
}
