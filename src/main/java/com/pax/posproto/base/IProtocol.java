/*
 * Session contract: processCmd sends a command list and blocks up to a timeout for the result,
 * cancel stops it, and disconnect closes the channel.
 */
package com.pax.posproto.base;

import com.pax.posproto.entity.ProtoResult;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * A POS protocol session: send commands and read their answers, cancel, close.
 */
public interface IProtocol {
    ProtoResult processCmd(List<String> reqCmdList, int timeOut)
            throws InterruptedException, ExecutionException, TimeoutException;

    void cancel();

    void disconnect();
}
