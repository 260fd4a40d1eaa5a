/*
 * Holds an overall ResultCode and ResultTxt plus one response object per command in responses;
 * unpack has an empty body, so nothing here fills them.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleCommandsResponse extends BaseResponse<MultipleCommandsResponse> {
    public String ResultCode = ""; // 结果代码
    public String ResultTxt = ""; //结果消息

    public List<BaseResponse> responses = new ArrayList<>();

    @Override
    protected void unpack(MultipleCommandsResponse data) {

    }
}
