package com.pax.market.android.app.sdk;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.RemoteException;

/**
 * Stand-in for the PAX store client SDK (not served). The SDK talks to the store app on the
 * terminal; this stand-in only checks that the store app is installed and reports success or
 * failure to the callback. The inquirer that the store would ask before an update is kept; no
 * update ever comes here.
 */
public class StoreSdk {
    static final String STORE_PACKAGE = "com.pax.market.android.app";
    private static final StoreSdk INSTANCE = new StoreSdk();
    private Inquirer inquirer;

    public interface Inquirer {
        boolean isReadyUpdate();
    }

    public static StoreSdk getInstance() {
        return INSTANCE;
    }

    public void init(Application application, String appKey, String appSecret, BaseApiService.Callback callback) {
        try {
            application.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            callback.initFailed(new RemoteException("Store app not installed"));
            return;
        }
        callback.initSuccess();
    }

    public void initInquirer(Inquirer inquirer) {
        this.inquirer = inquirer;
    }
}
