/*
 * Shows the appointment history page for one service id inside the shared web dialog, sized to 70%
 * of the display in each direction.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.view.Window;

import com.velmeren.Webservice.Webservice;

public class ViewAppointmentHistoryDialog extends InfoWebViewDialog {

    public void setOneServiceId(String oneServiceId) {
        mOneServiceId = oneServiceId;
    }

    private String mOneServiceId;

    public ViewAppointmentHistoryDialog() {
        super();
        setType(Type.AppointmentHistory);
    }

    @Override
    public String getUrl() {
        // This override never returns null, so the type's null default URL is never used. An id
        // that was never set is formatted as the text "null".
        return String.format("%sbooking/AppointmentHistory?oneServiceId=%s&sessionId=%s",
                Webservice.getInstance().getBackOfficeUrl(), mOneServiceId, Webservice.getSessionKey());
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
