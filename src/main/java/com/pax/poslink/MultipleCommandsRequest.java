/*
 * Carries a list of other requests to be sent together; pack returns this same object, and the
 * list starts empty and mutable.
 */
package com.pax.poslink;

import com.pax.poslink.base.BaseRequest;

import java.util.ArrayList;

public class MultipleCommandsRequest extends BaseRequest<MultipleCommandsRequest> {

    public ArrayList<BaseRequest> requests = new ArrayList<>();

    @Override
    protected MultipleCommandsRequest pack() {
        return this;
    }
}
