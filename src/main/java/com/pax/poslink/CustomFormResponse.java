/*
 * Fields start empty and unpack does nothing, so values arrive only by direct assignment, as
 * CustomFormResponseParser makes.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

/**
 * Answer to a custom form: the result and the form's entries as extended data.
 */
public class CustomFormResponse extends BaseResponse<CustomFormResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String ExtData = "";

    @Override
    protected void unpack(CustomFormResponse result) {
    }
}
