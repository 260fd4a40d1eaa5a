/*
 * Holds a result code, result text and Payload string. Its type parameter is ManageResponse rather
 * than itself, so unpack receives a ManageResponse, and its body is empty.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

/**
 * Response with Payload data
 */
public class PayloadResponse extends BaseResponse<ManageResponse> {
    public String ResultCode = "";
    public String ResultTxt = "";
    public String Payload = "";
    @Override
    protected void unpack(ManageResponse data) {

    }

}
