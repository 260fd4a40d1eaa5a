/*
 * Builds the JSON text that answers a terminal step. An ordinary answer is a code/value pair. An
 * on-screen input area is a flat object of layout fields plus a send state. Both builders fill an
 * org.json JSONObject under the key names held in PoslinkKeys and return its string form. A
 * JSONException is rethrown unchecked, so callers never handle a checked error.
 */
package com.pax.posproto.aidl.poslink.callback.utils;

import com.pax.posproto.aidl.poslink.PoslinkKeys;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON answers that the application sends back to a step.
 */
public class ResultJsonUtils {

    /** A result code and its value. */
    public static class ParamItem {
        /**
         * Sent unchanged as the CODE field.
         */
        public final int code;
        /**
         * Any type that JSONObject.put accepts, such as String, Number or Boolean; a non-finite
         * Double makes put throw.
         */
        public final Object value;

        public ParamItem(int code, Object value) {
            this.code = code;
            this.value = value;
        }
    }

    /**
     * {"code": code, "value": value}; a null value is sent as "".
     */
    public static String buildParamJson(ParamItem item) {
        JSONObject json = new JSONObject();
        try {
            json.put(PoslinkKeys.CODE, item.code);
            // JSONObject.put drops a key whose value is null, so the empty string keeps VALUE
            // present in every answer; example: ParamItem(3, null) gives CODE 3 and VALUE "".
            json.put(PoslinkKeys.VALUE, item.value == null ? "" : item.value);
        } catch (JSONException e) {
            // Wraps a JSONException, for example from a NaN or infinite Double value, as an
            // unchecked error that reaches the caller.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    public static String toJson(ParamItem item) {
        // Alias of buildParamJson; both give the same text.
        return buildParamJson(item);
    }

    /**
     * The position and look of the input area that the terminal shows over the step.
     */
    public static String buildInputAreaJson(InputAreaParams params, String sendState) {
        // params must be non-null, since every field is read from it.
        JSONObject json = new JSONObject();
        try {
            json.put(PoslinkKeys.OFFSET_X, params.offsetX);
            json.put(PoslinkKeys.OFFSET_Y, params.offsetY);
            json.put(PoslinkKeys.WIDTH, params.width);
            json.put(PoslinkKeys.HEIGHT, params.height);
            // A null hint, like a null sendState below, makes put remove the key, so the text then
            // lacks that key rather than carrying a null.
            json.put(PoslinkKeys.HINT, params.hint);
            json.put(PoslinkKeys.STROKE_COLOR, params.strokeColor);
            json.put(PoslinkKeys.STROKE_WIDTH, params.strokeWidth);
            json.put(PoslinkKeys.CORNER_RADIUS, params.cornerRadius);
            json.put(PoslinkKeys.PADDING_LEFT, params.paddingLeft);
            json.put(PoslinkKeys.PADDING_RIGHT, params.paddingRight);
            json.put(PoslinkKeys.PADDING_TOP, params.paddingTop);
            json.put(PoslinkKeys.PADDING_BOTTOM, params.paddingBottom);
            // The send state goes into the same flat object as the layout fields, not into a
            // nested one.
            json.put(PoslinkKeys.SEND_STATE, sendState);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
