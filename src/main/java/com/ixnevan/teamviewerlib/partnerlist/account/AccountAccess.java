/*
 * Static accessors for the account and the partner-list client connector. Both come from one
 * backend root, which is fetched from BackendFactoryAndroid once when the class is first loaded
 * and then shared by every caller.
 */
package com.ixnevan.teamviewerlib.partnerlist.account;

import com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.BackendFactoryAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.IBackendRootAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.IPListClientConnector;

public class AccountAccess {
    /**
     * Fetched once in static initialisation. Both getters delegate to this root on each call.
     */
    private static final IBackendRootAndroid backendRoot = BackendFactoryAndroid.GetBackendRootAndroid();

    public static IAccountAndroid getAccount() {
        return backendRoot.GetAccount();
    }

    public static IPListClientConnector getClientConnector() {
        return backendRoot.GetClientConnector();
    }
}
