/*
 * Holds outgoing data as a String, which starts empty. createRequest asks ProxyUtils for the
 * request object of a type.
 */
package com.pax.poscomm.entity;

import com.pax.poscomm.utils.ProxyUtils;

/**
 * Data to send over a channel.
 */
public class CommRequest {
    private String data = "";

    public static CommRequest createRequest(String type) {
        // Returns whatever ProxyUtils creates for the type, possibly a subclass.
        return ProxyUtils.getCommRequest(type);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
