/*
 * Runs a Valutec gift card operation by posting caller-built parameters to the operation resource.
 * ValutecOperation pairs each operation with a display string resource and the numeric id sent to
 * the external service.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.Map;

public class ValutecOperationTask extends AuthenticatedJsonTask
{
    public ValutecOperationTask(Map<String, Object> params) {
        super(1, mResource, params);
    }

    private final static String mResource = "pos/valutec/operation";

    public enum ValutecOperation
    {
        Activation(R.string.giftcard_operation_activation, 0),
        BalanceTransfer(R.string.giftcard_operation_replace_card, 1),
        Void(R.string.valutec_operation_void, 2),
        BalanceCheck(R.string.giftcard_operation_balance, 3),
        AddValue(R.string.giftcard_operation_increment, 4),
        /**
         * The ids are not contiguous, so getId must be used instead of ordinal(): DeactivateCard
         * has ordinal 5 but id 7.
         */
        DeactivateCard(R.string.giftcard_operation_deactivate, 7);

        public int getId() {
            return id;
        }

        private int id;

        public int titleId;

        ValutecOperation(int resourceId, int externalId) {
            titleId = resourceId;
            id = externalId;
        }

        @Override
        public String toString() {
            // The localized title is what appears wherever the enum is turned into text.
            return LocalizationManager.getString(titleId);
        }
    }
}
