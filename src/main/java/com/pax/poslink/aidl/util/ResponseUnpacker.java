/*
 * Parses JSON strings of the shapes RequestPacker builds, either returning their values or filling
 * a caller's list. Parse failures are logged or printed and produce empty results instead of
 * exceptions.
 */
package com.pax.poslink.aidl.util;

import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_LIST;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_VALUE;
import static com.pax.poslink.aidl.util.MessageConstant.JSON_KEY_VALUE2;

import android.text.TextUtils;

import com.pax.poslink.util.LogStaticWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseUnpacker {
	/**
	 * Always returns two strings: value (empty if absent), then value2 if it is present and
	 * non-empty, otherwise "". Malformed JSON gives ["", ""].
	 */
	public static String[] unpackValueJson(String json) {
		try {
			JSONObject result = new JSONObject(json);
			String[] ret;
			if (result.has(JSON_KEY_VALUE2) && !TextUtils.isEmpty(result.optString(JSON_KEY_VALUE2))) {
				ret = new String[]{result.optString(JSON_KEY_VALUE), result.optString(JSON_KEY_VALUE2)};
			} else {
				ret = new String[]{result.optString(JSON_KEY_VALUE), ""};
			}

			return ret;
		} catch (JSONException e) {
			LogStaticWrapper.getLog().e("Unpack JSON Error, error string: " + json);
			e.printStackTrace();
		}

		return new String[]{"", ""};
	}

	/**
	 * 解包返回的List
	 */
	public static <T> void unpackList(String msg, List<T> list) {

		try {
			JSONObject jsonObj = new JSONObject(msg);
			JSONArray jsArray = jsonObj.getJSONArray(JSON_KEY_LIST);
			for (int i = 0; i < jsArray.length(); ++i) {

				// The cast is unchecked, so the list receives each element as the array holds it.
				// A parse error or a missing list key leaves the list unchanged.
				list.add((T) jsArray.get(i));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
