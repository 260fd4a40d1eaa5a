/*
 * Asynchronous full integration commands hand their typed response to onFinish when the command
 * finishes.
 */
package com.pax.poslink.aidl;

import com.pax.poslink.base.BaseResponse;

/**
 * Receives the response of an asynchronous full integration command when it finishes.
 */
public interface BasePOSLinkCallback<T extends BaseResponse> {
    void onFinish(T response);
}
