/*
 * ActiveAndroid serializer that saves a JSONObject as its compact text and parses it back; null
 * stays null.
 */
package com.velmeren.DB;

import com.activeandroid.serializer.TypeSerializer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the models' JSONObject columns as JSON text; text that does not parse reads back as null.
 */
public class JSONObjectTypeSerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return JSONObject.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        // toString gives compact JSON that the constructor in deserialize reads back.
        return data == null ? null : data.toString();
    }

    @Override
    public JSONObject deserialize(Object data) {
        try {
            // data must be a String; text that fails to parse is caught below.
            return data == null ? null : new JSONObject((String) data);
        } catch (JSONException e) {
            return null;
        }
    }
}
