/*
 * String keys and fixed values for the JSON messages that RequestPacker builds and
 * ResponseUnpacker reads, so both sides use the same field names such as code, value, value2 and
 * list. The input-area keys name the position, styling and image fields of an on-screen input box.
 */
package com.pax.poslink.aidl.util;

public class MessageConstant {
	/**
	 * JSONObject matches keys exactly, so the mixed spellings (receiver_id in snake case,
	 * cardStatus and sendState in camel case) must stay as they are. Changing any value here
	 * changes the message format for every class that imports it.
	 */
	public static final String JSON_KEY_CODE = "code";
	public static final String JSON_KEY_VALUE = "value";
	public static final String JSON_KEY_VALUE2 = "value2";
	public static final String JSON_KEY_LIST = "list";
	public static final String JSON_KEY_STATE = "state";
	public static final String JSON_KEY_TITLE = "title";
	public static final String JSON_KEY_HINT = "hint";
	public static final String JSON_KEY_MESSAGE = "message";
	public static final String JSON_KEY_DATA = "data";
	public static final String JSON_KEY_MSG = "msg";
	public static final String JSON_KEY_HEIGHT = "height";
	public static final String JSON_KEY_WIDTH = "width";
	public static final String JSON_KEY_RECV_PACKAGE = "package";
	public static final String JSON_KEY_VERSION = "version";
	public static final String JSON_KEY_RECEIVER_ID = "receiver_id";
	public static final String JSON_KEY_PUBLIC_KEY = "public_key";
	public static final String JSON_KEY_CARD_STATUS = "cardStatus";
	public static final String JSON_KEY_APP_UNIQUE = "app_unique";
	public static final String JSON_KEY_SUPPORT_AREA = "support_area";
	public static final String JSON_KEY_CAN_SEND_BACK = "can_send_back";
	public static final String JSON_KEY_SEND_STATE = "sendState";

	public static final String JSON_KEY_VERSION_NAME = "version_name";

	/**
	 * when success return 000000
	 */
	public static final String CODE_OK = "000000";
	/**
	 * POSLINK version
	 */
	public static final String POSLINK_VERSION = "2";
	/**
	 * user cancel
	 */
	public static final int ERR_USER_CANCEL = -3;
	/* input area*/
	public static final String JSON_KEY_OFFSETX = "offsetX";
	/**
	 * Both packInputAreaJson overloads use these keys. width and height come from the general keys
	 * above, and the short overload uses only the offsets, size and sendState.
	 */
	public static final String JSON_KEY_OFFSETY = "offsetY";
	public static final String JSON_KEY_STROKE_COLOR = "strokeColor";
	public static final String JSON_KEY_STROKE_WIDTH = "strokeWidth";
	public static final String JSON_KEY_CORNER_RADIUS = "cornerRadius";
	public static final String JSON_KEY_PADDING_LEFT = "paddingLeft";
	public static final String JSON_KEY_PADDING_RIGHT = "paddingRight";
	public static final String JSON_KEY_PADDING_TOP = "paddingTop";
	public static final String JSON_KEY_PADDING_BOTTOM = "paddingBottom";
	public static final String JSON_KEY_LEFT_IMG = "leftImg";
	public static final String JSON_KEY_IMG_WIDTH = "imgWidth";
	public static final String JSON_KEY_IMG_HEIGHT = "imgHeight";

}
