/*
 * Converts between JSON text, Java objects and string-keyed maps with Gson, and checks raw text
 * with org.json. Every conversion builds a new Gson through the three-argument getDefaultParser,
 * so no parser state is shared between calls. The shorter overloads only fill in defaults for
 * pretty printing and @Expose filtering.
 */
package com.velmeren.Helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom static methods for json serializing
 */
public final class JsonParser {
    public static Gson getDefaultParser() {
        return getDefaultParser(false, false);
    }

    public static Gson getDefaultParser(boolean prettyPrint) {
        return getDefaultParser(prettyPrint, false);
    }

    public static Gson getDefaultParser(boolean prettyPrint, boolean excludeFieldsWithoutExposeAnnotation) {
        GsonBuilder gsonBuilder = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss");
        if (excludeFieldsWithoutExposeAnnotation) {
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        }
        if (prettyPrint) {
            gsonBuilder.setPrettyPrinting();
        }
        return gsonBuilder.create();
    }

    public static <T> T fromJson(JSONObject jsonObject, Class<T> clazz) {
        return fromJson(jsonObject.toString(), clazz);
    }

    public static <T> T fromJson(JSONObject jsonObject, Type type) {
        return fromJson(jsonObject.toString(), type);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, clazz, false);
    }

    public static <T> T fromJson(String json, Class<T> clazz, boolean excludeFieldsWithoutExposeAnnotation) {
        Gson parser = getDefaultParser(false, excludeFieldsWithoutExposeAnnotation);
        return parser.fromJson(json, clazz);
    }

    /**
     * Takes a Type instead of a Class so that generic targets built with TypeToken keep their type
     * arguments.
     */
    public static <T> T fromJson(String json, Type type) {
        Gson parser = getDefaultParser();
        return parser.fromJson(json, type);
    }

    public static String toJson(Object object) {
        return toJson(object, false);
    }

    public static String toJson(Object object, boolean excludeFieldsWithoutExposeAnnotation) {
        Gson parser = getDefaultParser(false, excludeFieldsWithoutExposeAnnotation);
        return parser.toJson(object);
    }

    public static String toPrettyJson(Object object) {
        Gson parser = getDefaultParser(true);
        return parser.toJson(object);
    }

    /**
     * Round-trips the object through pretty-printed JSON. Gson reads JSON numbers into an
     * Object-valued map as Double, so an int field holding 3 comes back as 3.0.
     */
    public static Map<String, Object> toMap(Object object) {
        String json = toPrettyJson(object);
        return toMap(json);
    }

    public static Map<String, Object> toMap(String json) {
        Gson parser = getDefaultParser(true);
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        return parser.fromJson(json, type);
    }

    /**
     * Tries an object first and then an array. A bare scalar such as "5" fails both parses and
     * returns false.
     */
    public static boolean isJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            try {
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for "{}" and "[]", and also for any text that parses as neither. So "abc"
     * counts as empty while "[1]" does not.
     */
    public static boolean isEmptyJson(String json) {
        try {
            return new JSONObject(json).length() == 0;
        } catch (JSONException ex) {
            try {
                return new JSONArray(json).length() == 0;
            } catch (JSONException ex1) {
                return true;
            }
        }
    }
}
