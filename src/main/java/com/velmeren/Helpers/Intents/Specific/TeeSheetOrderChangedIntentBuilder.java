/*
 * Builds a bare tee-sheet order change broadcast with no extras;
 * IntentBuilder.Specific.teeSheetOrderChanged() creates it.
 */
package com.velmeren.Helpers.Intents.Specific;

import com.velmeren.Helpers.Intents.IntentBuilder;

public class TeeSheetOrderChangedIntentBuilder extends IntentBuilder {
    public static final String TEE_SHEET_ORDER_CHANGED_BROADCAST = "TEE_SHEET_ORDER_CHANGED_BROADCAST";
    public TeeSheetOrderChangedIntentBuilder() {
        super(TEE_SHEET_ORDER_CHANGED_BROADCAST);
    }
}
