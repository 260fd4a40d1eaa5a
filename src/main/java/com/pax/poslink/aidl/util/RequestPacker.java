/*
 * Builds JSON strings for passing results and input-area layouts, taking key names from
 * MessageConstant. Each packer creates one JSONObject, fills it and returns toString(). A
 * JSONException is only printed, and the partly filled object is still returned, so callers get a
 * possibly incomplete string instead of an exception. TransResult holds a code and one or two
 * values, and packCodeValueJson flattens it into the code/value/value2 shape that
 * ResponseUnpacker.unpackValueJson reads back.
 */
package com.pax.poslink.aidl.util;

import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_CODE;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_CORNER_RADIUS;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_HEIGHT;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_HINT;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_IMG_HEIGHT;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_IMG_WIDTH;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_LEFT_IMG;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_LIST;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_OFFSETX;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_OFFSETY;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_PADDING_BOTTOM;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_PADDING_LEFT;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_PADDING_RIGHT;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_PADDING_TOP;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_SEND_STATE;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_STROKE_COLOR;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_STROKE_WIDTH;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_VALUE;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_VALUE2;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_WIDTH;

import com.pax.poslink.fullIntegration.InputAccount;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求信息打包，用来打包各种格式的数据，用来做信息传递用
 */
public class RequestPacker {

    /**
     * Null values are written as empty strings rather than left out, so all three keys are always
     * present. For example, new TransResult<>(0, "abc") leaves value2 null and packs to
     * {"code":0,"value":"abc","value2":""}, which unpackValueJson turns into ["abc", ""]. A null
     * result throws NullPointerException, which the JSONException catch does not handle.
     */
    public static String packCodeValueJson(TransResult<?> result) {

        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_CODE, result.getCode());

            if (result.getValue() == null) {
                json.put(JSON_KEY_VALUE, "");
            } else {
                json.put(JSON_KEY_VALUE, result.getValue());
            }

            if (result.getValue2() == null) {
                json.put(JSON_KEY_VALUE2, "");
            } else {
                json.put(JSON_KEY_VALUE2, result.getValue2());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Short form of the input-area message, with no hint, styling or image keys, unlike the
     * InputAreaParams overload below. A null sendState drops that key, because JSONObject.put
     * removes a mapping when given null.
     */
    public static String packInputAreaJson(int offsetX, int offsetY,
                                           int width, int height, String sendState) {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_OFFSETX, offsetX);
            json.put(JSON_KEY_OFFSETY, offsetY);
            json.put(JSON_KEY_WIDTH, width);
            json.put(JSON_KEY_HEIGHT, height);
            json.put(JSON_KEY_HEIGHT, height);
            json.put(JSON_KEY_SEND_STATE, sendState);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 打包list成string
     */
    public static String packList(List<String> list) {

        // Each string becomes one array element under the list key, so ["a","b"] gives
        // {"list":["a","b"]} and an empty list gives {"list":[]}. A null list throws
        // NullPointerException, which is not caught.
        JSONObject json = new JSONObject();
        try {
            JSONArray jsArray = new JSONArray();
            for (String s : list) {
                jsArray.put(s);
            }
            json.put(JSON_KEY_LIST, jsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();

    }

    /**
     * 请求结果类
     *
     * @param <T> 结果第一个参数
     */
    public static class TransResult<T> {
        /**
         * value2 stays null when the two-argument constructor is used, and packCodeValueJson then
         * writes it as an empty string.
         */
        private T value;
        private T value2;
        private int code;

        /**
         * These are the usual codes, but the constructors accept any int and nothing here checks
         * the code against them.
         */
        public static final int SUCC = 0;
        public static final int ERROR = -1;

        public TransResult(int code, T value, T value2) {
            super();
            this.code = code;
            this.value = value;
            this.value2 = value2;
        }

        public TransResult(int code, T value) {
            super();
            this.code = code;
            this.value = value;
        }

        public int getCode() {
            return code;
        }

        public T getValue() {
            return value;
        }

        public T getValue2() {
            return value2;
        }
    }

    /**
     * Copies every field of areaParams into one message, so areaParams must not be null.
     */
    public static String packInputAreaJson(InputAccount.InputAreaParams areaParams, String sendState) {
        JSONObject json = new JSONObject();
        String str = null;
        // images above 100 KB are not sent
        if (null != areaParams.leftImg && areaParams.leftImg.length <= 1024 * 100) {
            try {
                // ISO-8859-1 maps each byte 0–255 to one char with the same value, so the raw
                // image bytes survive as a string and getBytes("iso-8859-1") restores them. The
                // limit is 1024 * 100 = 102400 bytes: a 102400-byte image is sent, and a
                // 102401-byte image is not.
                str = new String(areaParams.leftImg, "iso-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        try {
            json.put(JSON_KEY_OFFSETX, areaParams.offsetX);
            json.put(JSON_KEY_OFFSETY, areaParams.offsetY);
            json.put(JSON_KEY_WIDTH, areaParams.width);
            json.put(JSON_KEY_HEIGHT, areaParams.height);
            json.put(JSON_KEY_HINT, areaParams.hint);
            json.put(JSON_KEY_STROKE_COLOR, areaParams.strokeColor);
            json.put(JSON_KEY_STROKE_WIDTH, areaParams.strokeWidth);
            json.put(JSON_KEY_CORNER_RADIUS, areaParams.cornerRadius);
            json.put(JSON_KEY_PADDING_LEFT, areaParams.paddingLeft);
            json.put(JSON_KEY_PADDING_RIGHT, areaParams.paddingRight);
            json.put(JSON_KEY_PADDING_TOP, areaParams.paddingTop);
            json.put(JSON_KEY_PADDING_BOTTOM, areaParams.paddingBottom);
            // str is still null when the image is missing, too large or could not be encoded, and
            // putting null removes the key, so the message then has no leftImg entry.
            json.put(JSON_KEY_LEFT_IMG, str);
            json.put(JSON_KEY_IMG_WIDTH, areaParams.imgWidth);
            json.put(JSON_KEY_IMG_HEIGHT, areaParams.imgHeight);
            json.put(JSON_KEY_SEND_STATE, sendState);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
