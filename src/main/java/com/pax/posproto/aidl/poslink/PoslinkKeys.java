/*
 * Holds the JSON key names and constants shared by the poslink classes, from the request envelope
 * and step-message fields to keys named for image, padding and drawing values.
 */
package com.pax.posproto.aidl.poslink;

public class PoslinkKeys {

    /**
     * Key of the payload both in the envelope built by buildJsonMessage and in the reply read by
     * extractMessage.
     */
    public static final String MSG = "msg";
    public static final String CODE = "code";
    public static final String DATA = "data";
    /**
     * onForward reads this key to match a reply with the step that is waiting for it.
     */
    public static final String STATE = "state";

    /**
     * Written under VERSION into every request envelope.
     */
    public static final String PROTOCOL_VERSION = "2";
    public static final String VERSION = "version";
    public static final String APP_UNIQUE = "app_unique";
    public static final String SUPPORT_AREA = "support_area";
    public static final String VERSION_NAME = "version_name";

    /**
     * PinEntryDispatcher reads this from ENTER_PIN messages and parses it as the number of PIN
     * tries left.
     */
    public static final String VALUE = "value";
    public static final String VALUE2 = "value2";
    public static final String HINT = "hint";
    public static final String CAN_SEND_BACK = "can_send_back";
    public static final String RECEIVER_ID = "receiver_id";
    public static final String CARD_STATUS = "cardStatus";
    public static final String LIST = "list";

    /**
     * Code that cancelPending sends back for a cancellable step.
     */
    public static final int ERR_ABORT = -3;


    public static final String LEFT_IMG = "leftImg";
    public static final String IMG_WIDTH = "imgWidth";
    public static final String IMG_HEIGHT = "imgHeight";

    public static final String SEND_STATE = "sendState";

    //padding params
    public static final String PADDING_LEFT = "paddingLeft";
    public static final String PADDING_RIGHT = "paddingRight";
    public static final String PADDING_TOP = "paddingTop";
    public static final String PADDING_BOTTOM = "paddingBottom";

    public static final String OFFSET_X = "offsetX";
    public static final String OFFSET_Y = "offsetY";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String STROKE_WIDTH = "strokeWidth";
    public static final String STROKE_COLOR = "strokeColor";
    public static final String CORNER_RADIUS = "cornerRadius";

}
