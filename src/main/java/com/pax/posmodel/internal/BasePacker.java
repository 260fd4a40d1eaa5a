/*
 * Base of the packers: a subclass turns a request into a list of message strings. protoType is
 * CLASSIC unless setProtoType is called, and subclasses can read it.
 */
package com.pax.posmodel.internal;

import com.pax.posmodel.BaseRequest;
import com.pax.posmodel.constant.ProtoType;

import java.util.List;

/**
 * Packs a request model into the messages of the chosen protocol.
 */
public abstract class BasePacker {
    protected ProtoType protoType = ProtoType.CLASSIC;

    public void setProtoType(ProtoType protoType) {
        this.protoType = protoType;
    }

    public abstract List<String> pack(BaseRequest request) throws Exception;
}
