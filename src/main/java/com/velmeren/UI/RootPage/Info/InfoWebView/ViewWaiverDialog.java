/*
 * Shows a customer's waivers page in the shared web dialog at 70% of the display in each
 * direction. The query is built from the customer id, an optional booking id, an on-demand flag
 * and the session key.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.view.Window;

import com.velmeren.Webservice.Webservice;

public class ViewWaiverDialog extends InfoWebViewDialog {
    private Integer customerId;
    private Integer bookingId;
    private boolean onDemand;

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public void setBookingId(Integer bookingId) {
        this.bookingId = bookingId;
    }

    public void setOnDemand(boolean onDemand) {
        this.onDemand = onDemand;
    }

    public ViewWaiverDialog() {
        super();
        setType(Type.ViewWaiver);
    }

    @Override
    public String getUrl() {
        // Parameters are appended in a fixed order, and only customerid goes through format.
        // customerId 7, bookingId 12 and onDemand true give
        // customerid=7&appointmentid=12&onDemand=true&sessionId= plus the key. A null bookingId or
        // a false flag leaves out that part.
        String url = Webservice.getInstance().getBackOfficeUrl() + "customer/waivers?customerid=%s";
        if (bookingId != null) {
            url += "&appointmentid=" + bookingId;
        }
        if (onDemand) {
            url += "&onDemand=true";
        }
        url += "&sessionId=" + Webservice.getSessionKey();
        return String.format(url, customerId);
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        return false;
    }
}
