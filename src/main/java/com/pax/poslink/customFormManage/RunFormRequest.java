/*
 * Builds a RUN FORM custom-form request: three settable strings are copied into a new
 * CustomFormRequest each time pack() runs.
 */
package com.pax.poslink.customFormManage;

import com.pax.poslink.CustomFormRequest;
import com.pax.poslink.base.BaseRequest;

public class RunFormRequest extends BaseRequest<CustomFormRequest> {

    private String formName = "";
    /**
     * Defaults are an empty form name, a timeout of 300 and a continuous-screen value of 0, used
     * whenever the matching setter is never called.
     */
    private String timeOut = "300";
    private String continuousScreen = "0";

    @Override
    protected CustomFormRequest pack() {
        final CustomFormRequest request = new CustomFormRequest();
        request.TransType = "RUN FORM";
        request.FormName = formName;
        // String.valueOf returns a non-null String unchanged, but a null timeout becomes the
        // four-letter text null.
        request.TimeOut = String.valueOf(timeOut);
        request.ContinuousScreen = continuousScreen;
        return request;
    }

    public void setContinuousScreen(String continuousScreen) {
        this.continuousScreen = continuousScreen;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
