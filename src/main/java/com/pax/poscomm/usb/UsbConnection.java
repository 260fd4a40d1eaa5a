/*
 * Adapts the generic ConnectImpl calls onto two raw-buffer primitives that each concrete USB link
 * supplies. It keeps the latest CommCfg, which updateConfig replaces, so every write picks up the
 * current timeout.
 */
package com.pax.poscomm.usb;

import com.pax.poscomm.base.connection.ConnectImpl;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;

/**
 * Base of the USB channels: requests and responses go through writeBuffer and readBuffer of the
 * device link.
 */
public abstract class UsbConnection implements ConnectImpl {
    protected CommCfg commCfg;

    public UsbConnection(CommCfg commCfg) {
        this.commCfg = commCfg;
    }

    public abstract int readBuffer(byte[] buffer, int expectReadLen, int timeoutMillis);

    public abstract int writeBuffer(byte[] sendMessage, int sendTimeOut);

    @Override
    public int read(CommResponse commResponse) {
        // The response object supplies the buffer, expected length and timeout; readBuffer's count
        // or status goes back unchanged.
        return readBuffer(commResponse.getRecvBuffer(), commResponse.getRecvLength(), commResponse.getTimeout());
    }

    @Override
    public int write(CommRequest commRequest) {
        // The request text becomes bytes in the library's send charset before the write.
        byte[] data = commRequest.getData().getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET);
        // Without connect settings, the write waits 5000 ms.
        return writeBuffer(data, commCfg.getConnectCfg() != null ? commCfg.getConnectCfg().getTimeout() : 5000);
    }

    @Override
    public boolean ready() {
        // Always true, because this layer keeps no readiness state.
        return true;
    }

    @Override
    public void updateConfig(CommCfg commCfg) {
        this.commCfg = commCfg;
    }

    @Override
    public CommCfg getCommCfg() {
        return commCfg;
    }

    protected String getCommCfgStr(CommCfg cfg) {
        return cfg.getType() + " " + getClass().getSimpleName();
    }
}
