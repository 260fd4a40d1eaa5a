/*
 * Builds and trims extended-data text. Multi-merchant fields become KEY=value pairs, each ended by
 * the unit separator (0x1F), and encode strips trailing separators from such a group. The pack and
 * Ext methods only delegate.
 */
package com.pax.poslink.device;

import com.pax.poslink.entity.MultiMerchant;
import com.pax.poslink.internal.model.ExtDataName;

import java.lang.reflect.Field;

/**
 * Builds the KEY=value US ... extended data group of a message.
 */
public class FieldEncoder {
    private static final String US = "\u001f";

    /**
     * KEY=value US for each non-empty field of the multi-merchant data, keyed by its ExtDataName.
     */
    public static String encodeMultiMerchant(MultiMerchant multiMerchant) {
        StringBuilder sb = new StringBuilder();
        if (multiMerchant == null) {
            return "";
        }
        // Reflects over the public fields of MultiMerchant, which getFields returns in no
        // guaranteed order. A field without ExtDataName, or with a null or empty value, is
        // skipped; for example, a field tagged X that holds 5 adds X=5 followed by US.
        for (Field field : MultiMerchant.class.getFields()) {
            ExtDataName name = field.getAnnotation(ExtDataName.class);
            try {
                Object value = field.get(multiMerchant);
                if (name != null && value != null && !value.toString().isEmpty()) {
                    sb.append(name.value()).append("=").append(value).append(US);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return sb.toString();
    }

    public static String packMultiMerchant(MultiMerchant multiMerchant) {
        return encodeMultiMerchant(multiMerchant);
    }

    /**
     * The group without its trailing separators.
     */
    public static String encode(String extData) {
        String result = extData;
        // Loops, so every trailing separator goes: "A=1 US B=2 US US" becomes "A=1 US B=2". A null
        // argument throws NullPointerException.
        while (result.endsWith(US)) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    public static String encodeExtData(String extData) {
        return encode(extData);
    }
}
