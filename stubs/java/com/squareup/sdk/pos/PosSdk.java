// Stand-in for the Square Point of Sale SDK (com.squareup.sdk.pos), which the registry does not
// serve: it hands a charge to the Point of Sale app and reads the app's answer. The app is the
// boundary: without it installed, createChargeIntent() fails as the SDK does.
package com.squareup.sdk.pos;

import android.content.Context;

public final class PosSdk {
    public static PosClient createClient(Context context, String applicationId) {
        return new PosClient(context, applicationId);
    }
}
