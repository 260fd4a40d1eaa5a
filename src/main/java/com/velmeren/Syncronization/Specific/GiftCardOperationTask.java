/*
 * Base for gift card requests. Each instance posts to one resource with an operation id added to
 * its parameters, logs the parameters before sending, and logs the server response when it is
 * validated. The enum pairs each operation with a localized title, used by toString, and with the
 * numeric id the server receives.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

import org.json.JSONObject;

public class GiftCardOperationTask extends AuthenticatedJsonTask {
    private static final String mResource = "v1/pos/giftcard";

    public static final String PARAM_OPERATION = "operation";
    public static final String PARAM_PARAMS = "params";

    public static final String PARAM_CODE = "code";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_AMOUNT = "amount";
    public static final String PARAM_PIN_CODE = "pinCode";
    public static final String PARAM_EMAIL = "email";

    public static final String PARAM_GIFT_CARDS = "giftCards";
    public static final String RESPONSE_REMAINING_AMOUNT = "remainingAmount";

    public static final int STATUS_GIFT_CARD_NOT_FOUND = 1000;
    public static final int STATUS_GIFT_CARD_NOT_DUPLICATE = 1001;
    public static final int STATUS_GIFT_CARD_EXPIRED = 1002;
    public static final int STATUS_GIFT_CARD_WAS_USED = 1003;

    public static final String PARAM_ORDER_ITEM_MOBILE_ID = "orderItemMobileId";

    private GiftCardOperation mOperation;

    public enum GiftCardOperation {
        BalanceCheck(R.string.giftcard_operation_balance, 1),
        AddValue(R.string.giftcard_operation_increment, 2),
        Activation(R.string.giftcard_operation_activation, 3),
        DeactivateCard(R.string.giftcard_operation_deactivate, 4),
        BalanceTransfer(R.string.giftcard_operation_replace_card, 5),
        Void(R.string.valutec_operation_void, 6);

        private int id;
        public int titleId;

        public int getId() {
            return id;
        }

        /**
         * titleId is a string resource id; id is the value sent as the operation parameter.
         */
        GiftCardOperation(int titleId, int id) {
            this.titleId = titleId;
            this.id = id;
        }

        @Override
        public String toString() {
            // Resolved on each call, so the text follows the current localization.
            return LocalizationManager.getString(this.titleId);
        }
    }

    /**
     * Defaults to a balance check and sets a 15000 timeout after the main constructor has stored
     * the parameters.
     */
    protected GiftCardOperationTask(Map<String, Object> params) {
        this(GiftCardOperation.BalanceCheck, params);
        setTimeOut(15000);
    }

    /**
     * params is changed in place: the operation id is put into the caller's map, and that map is
     * then passed to setParams.
     */
    protected GiftCardOperationTask(GiftCardOperation operation, Map<String, Object> params) {
        super(1, mResource, null);
        mOperation = operation;
        params.put(PARAM_OPERATION, mOperation.id);
        setParams(params);
    }

    @Override
    protected void performHttpRequest() {
        if (mOperation == null) {
            notifyListenerOfError(new Exception("Operation not specified!"));
            return;
        }

        try {
            // Pretty-printed with an indent of 4. If building or printing the JSON fails, the
            // error is logged and the request still proceeds.
            LogManager.log("%s performHttpRequest: %s", this, new JSONObject(getParams()).toString(4));
        } catch (Exception e) {
            LogManager.log(e);
        }

        super.performHttpRequest();
    }

    @Override
    protected boolean isReceivedResponseValid(JSONObject json) {
        // Logging happens before validation, so invalid responses are recorded too.
        logServerResponse();
        return super.isReceivedResponseValid(json);
    }

    @Override
    public String toString() {
        return String.format("Gift card operation [%s] %s", mOperation, super.toString());
    }
}
