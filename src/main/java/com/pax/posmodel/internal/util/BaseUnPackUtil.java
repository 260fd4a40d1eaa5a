/*
 * Helpers for reading incoming responses. doUnpack reflectively creates an unpacker, runs it on
 * the raw string and checks the result against the expected type. unpackSinglePjResponse pulls the
 * properties object of the first response entry back out as a JSON string.
 */
package com.pax.posmodel.internal.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pax.posmodel.BaseResponse;
import com.pax.posmodel.constant.ProtoType;
import com.pax.posmodel.internal.BaseUnpacker;

public class BaseUnPackUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * Returns null on every failure, including a result of the wrong type, because the
     * IllegalArgumentException thrown below is caught by the same handler.
     */
    public static <T extends BaseResponse> T doUnpack(String json, Class<T> target,
                                                      ProtoType protoType,
                                                      Class<? extends BaseUnpacker> unpacker) {
        try {
            BaseUnpacker unpackerImpl = unpacker.newInstance();
            unpackerImpl.setProtoType(protoType);
            BaseResponse baseResult = unpackerImpl.unpack(json);
            // The isInstance check comes before the unchecked cast, so a type mismatch is turned
            // into null here and not into a ClassCastException at the caller.
            if (target.isInstance(baseResult)) {
                return (T) baseResult;
            } else {
                throw new IllegalArgumentException("Error unpack annotation");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only element 0 of the response array is read and later entries are ignored; a missing key,
     * an empty array or input that is not an object ends in an exception.
     */
    protected static String unpackSinglePjResponse(String json) {
        JsonElement jsonElement = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("response").get(0);
        JsonObject asJsonObject = jsonElement.getAsJsonObject();
        asJsonObject.getAsJsonObject("properties");
        return asJsonObject.getAsJsonObject("properties").toString();
    }
}
