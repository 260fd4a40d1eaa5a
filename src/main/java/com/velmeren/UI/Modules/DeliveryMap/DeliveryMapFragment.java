/*
 * Shows the delivery map web page. The URL comes from Webservice, and geolocation, file access,
 * DOM storage, the database and network loads are all enabled before the base settings are
 * applied. One receiver returns the page to its default URL when the company switches, company
 * data changes, or the user switches on the device.
 */
package com.velmeren.UI.Modules.DeliveryMap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.UI.Shared.Components.WebViewBasedModuleDetailFragment;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import com.velmeren.UserSession;
public class DeliveryMapFragment extends WebViewBasedModuleDetailFragment {

    @Override
    protected void setWebViewSettings(WebSettings webViewSettings) {
        webViewSettings.setGeolocationEnabled(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setBlockNetworkImage(false);
        webViewSettings.setBlockNetworkLoads(false);

        super.setWebViewSettings(webViewSettings);
    }

    /**
     * Shared by all three events registered in observeBroadcasts, and each simply reloads the
     * default page.
     */
    private BroadcastReceiver mReloadPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetToDefaultPage();
        }
    };

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        BroadcastManager.observeBroadcasts(shouldObserve, mReloadPageReceiver,
                UserSession.COMPANY_DID_SWITCH_EVENT,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                UserSession.USER_DID_SWITCH_ON_DEVICE_EVENT);

        // The superclass registers or unregisters its own broadcasts as well.
        super.observeBroadcasts(shouldObserve);
    }

    @Override
    protected String getDefaultUrl() {
        return Webservice.getInstance().getDeliveryMapUrl();
    }
}
