/*
 * Base of the unpackers: a subclass turns one message string into a response. protoType is CLASSIC
 * unless setProtoType changes it.
 */
package com.pax.posmodel.internal;

import com.pax.posmodel.BaseResponse;
import com.pax.posmodel.constant.ProtoType;

/**
 * Reads a response message of the chosen protocol into a response model.
 */
public abstract class BaseUnpacker {
    protected ProtoType protoType = ProtoType.CLASSIC;

    public void setProtoType(ProtoType protoType) {
        this.protoType = protoType;
    }

    public abstract BaseResponse unpack(String message) throws Exception;
}
