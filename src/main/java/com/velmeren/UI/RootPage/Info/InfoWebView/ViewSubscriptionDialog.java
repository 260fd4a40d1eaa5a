/*
 * Shows a customer's recurring charges page in the shared web dialog at 90% of the display in each
 * direction, with a title naming the customer. No type is set, and getUrl never returns null, so
 * no type URL is needed.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.view.Window;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class ViewSubscriptionDialog extends InfoWebViewDialog {

    private DBCustomer customer;

    public void setCustomer(DBCustomer customer) {
        this.customer = customer;
    }

    @Override
    public String getUrl() {
        // The session key is joined into the pattern first, and %s then takes the customer id. Id
        // 42 gives custid=42&sessionId= followed by the key, and a null customer gives an empty
        // custid.
        String url = Webservice.getInstance().getBackOfficeUrl() + "customer/RecurringCharges?custid=%s&sessionId=" + Webservice.getSessionKey();
        return String.format(url, customer == null ? "" : customer.id);
    }

    @Override
    public String getTitle() {
        return String.format(LocalizationManager.getString(R.string.subscription_for),
                customer == null ? "" : customer.getFullName());
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.9f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.9f;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        return false;
    }
}
