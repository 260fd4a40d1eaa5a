// Stand-in for the Square Point of Sale SDK (com.squareup.sdk.pos), which the registry does not
// serve: it hands a charge to the Point of Sale app and reads the app's answer. The app is the
// boundary: without it installed, createChargeIntent() fails as the SDK does. Builds the charge intent for the app and reads its result intent.
package com.squareup.sdk.pos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class PosClient {
    public static final String POINT_OF_SALE_PACKAGE = "com.squareup";
    public static final String ACTION_CHARGE = "com.squareup.pos.action.CHARGE";
    public static final String EXTRA_APPLICATION_ID = "com.squareup.pos.CLIENT_ID";
    public static final String EXTRA_TOTAL_AMOUNT = "com.squareup.pos.TOTAL_AMOUNT";
    public static final String EXTRA_CURRENCY_CODE = "com.squareup.pos.CURRENCY_CODE";
    public static final String EXTRA_TENDER_TYPES = "com.squareup.pos.TENDER_TYPES";
    public static final String EXTRA_AUTO_RETURN_TIMEOUT_MS = "com.squareup.pos.AUTO_RETURN_TIMEOUT_MS";
    public static final String EXTRA_LOCATION_ID = "com.squareup.pos.LOCATION_ID";
    public static final String EXTRA_NOTE = "com.squareup.pos.NOTE";
    public static final String EXTRA_REQUEST_METADATA = "com.squareup.pos.REQUEST_METADATA";
    public static final String RESULT_CLIENT_TRANSACTION_ID = "com.squareup.pos.CLIENT_TRANSACTION_ID";
    public static final String RESULT_SERVER_TRANSACTION_ID = "com.squareup.pos.SERVER_TRANSACTION_ID";
    public static final String RESULT_ERROR_CODE = "com.squareup.pos.ERROR_CODE";
    public static final String RESULT_ERROR_DESCRIPTION = "com.squareup.pos.ERROR_DESCRIPTION";

    private final Context mContext;
    private final String mApplicationId;

    PosClient(Context context, String applicationId) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mApplicationId = applicationId;
    }

    public boolean isPointOfSaleInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(POINT_OF_SALE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public Intent createChargeIntent(ChargeRequest request) {
        if (!isPointOfSaleInstalled()) {
            throw new ActivityNotFoundException("Square Point of Sale is not installed");
        }
        String[] tenders = new String[request.tenderTypes.size()];
        int i = 0;
        for (ChargeRequest.TenderType type : request.tenderTypes) {
            tenders[i++] = type.name();
        }
        return new Intent(ACTION_CHARGE)
                .setPackage(POINT_OF_SALE_PACKAGE)
                .putExtra(EXTRA_APPLICATION_ID, mApplicationId)
                .putExtra(EXTRA_TOTAL_AMOUNT, request.totalAmount)
                .putExtra(EXTRA_CURRENCY_CODE, request.currencyCode.name())
                .putExtra(EXTRA_TENDER_TYPES, tenders)
                .putExtra(EXTRA_AUTO_RETURN_TIMEOUT_MS, request.autoReturnMillis)
                .putExtra(EXTRA_LOCATION_ID, request.locationId)
                .putExtra(EXTRA_NOTE, request.note)
                .putExtra(EXTRA_REQUEST_METADATA, request.requestMetadata);
    }

    public ChargeRequest.Success parseChargeSuccess(Intent data) {
        return new ChargeRequest.Success(
                data.getStringExtra(RESULT_CLIENT_TRANSACTION_ID),
                data.getStringExtra(RESULT_SERVER_TRANSACTION_ID),
                data.getStringExtra(EXTRA_REQUEST_METADATA));
    }

    /** The error in the app's answer; an answer without one means the charge was not done. */
    public ChargeRequest.Error parseChargeError(Intent data) {
        String code = data.getStringExtra(RESULT_ERROR_CODE);
        ChargeRequest.ErrorCode errorCode = ChargeRequest.ErrorCode.NO_RESULT;
        if (code != null) {
            try {
                errorCode = ChargeRequest.ErrorCode.valueOf(code);
            } catch (IllegalArgumentException e) {
                errorCode = ChargeRequest.ErrorCode.UNEXPECTED;
            }
        }
        return new ChargeRequest.Error(errorCode, data.getStringExtra(RESULT_ERROR_DESCRIPTION));
    }
}
