/*
 * Wraps a single Payload string; pack returns this same instance with no conversion.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

/**
 * Request Data for Payload request
 */
public class PayloadRequest extends BaseRequest<PayloadRequest> {
    @Override
    protected PayloadRequest pack() {
        return this;
    }

    public String Payload = "";
}
