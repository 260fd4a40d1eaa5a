/*
 * Public inputs start as empty strings; pack returns this same object unchanged, and
 * CustomFormPacker builds the frame from these fields.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

/**
 * Runs a form that was loaded on the terminal.
 */
public class CustomFormRequest extends BaseRequest<CustomFormRequest> {
    public String TransType = "";
    public String FormName = "";
    public String TimeOut = "";
    public String ContinuousScreen = "";

    @Override
    protected CustomFormRequest pack() {
        return this;
    }
}
