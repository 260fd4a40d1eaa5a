package com.pax.market.android.app.sdk;

import android.os.RemoteException;

/**
 * Stand-in for the PAX store client SDK (not served): the result of connecting to the store app.
 */
public class BaseApiService {

    public interface Callback {
        void initSuccess();

        void initFailed(RemoteException e);
    }
}
