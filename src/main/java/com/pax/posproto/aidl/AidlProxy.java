/*
 * Wraps an ICommProxy so the AIDL protocol layer can connect, write, read and disconnect through
 * it, and decides at creation whether a plain wrapper or a poslink subclass is used. setCommProxy
 * must be called before any of the delegating methods, since each of them dereferences commProxy.
 */
package com.pax.posproto.aidl;

import android.os.Handler;
import android.os.Message;

import com.pax.poscomm.aidl.config.AIDLCfg;
import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.posproto.aidl.poslink.callback.PoslinkCallbackProxy;
import com.pax.posproto.aidl.poslink.normal.PoslinkNormalProxy;

public class AidlProxy {
    public final CommCfg commCfg;
    public ICommProxy commProxy;

    public AidlProxy(CommCfg commCfg) {
        this.commCfg = commCfg;
    }

    /**
     * 创建一个适配代理 <br/>
     * 适配代理负责连接host，底层通讯渠道
     *
     * @param commCfg 通讯配置
     * @return 代理<br/>
     */
    public static AidlProxy createProxy(CommCfg commCfg) {
        // The connect channel decides the type: "poslink_callback" gives PoslinkCallbackProxy,
        // "poslink" or an empty string gives PoslinkNormalProxy, and any other value gives a plain
        // AidlProxy. The channel must not be null, because isNeedAdjust calls isEmpty on it.
        AIDLCfg connectCfg = (AIDLCfg) commCfg.getConnectCfg();

        boolean hasCallbackChannel = hasCallbackChannel(connectCfg);

        boolean needAdjust = isNeedAdjust(connectCfg);

        if (needAdjust) {
            if (hasCallbackChannel) {
                return new PoslinkCallbackProxy(commCfg);
            } else {
                return new PoslinkNormalProxy(commCfg);
            }
        } else {
            return new AidlProxy(commCfg);
        }
    }

    private static boolean isNeedAdjust(AIDLCfg connectCfg) {
        boolean hasCallbackChannel = hasCallbackChannel(connectCfg);
        //需要进行特殊配置
        return hasCallbackChannel ||
                "poslink".equals(connectCfg.getConnectChannel()) ||
                connectCfg.getConnectChannel().isEmpty();
    }

    private static boolean hasCallbackChannel(AIDLCfg connectCfg) {
        return "poslink_callback".equals(connectCfg.getConnectChannel());
    }

    public final void setCommProxy(ICommProxy commProxy) {
        this.commProxy = commProxy;
    }

    public void disconnect() {
        commProxy.disconnect();
    }

    public int connect() {
        return commProxy.connect();
    }

    public int write(CommRequest request) {
        return commProxy.write(request);
    }

    public int read(CommResponse response) {
        return commProxy.read(response);
    }

    public void notifyCancel() {
        // Cancel goes through the handler callback stored in the connect config, as a message
        // whose what is -259. With a PoslinkCallbackProxy that callback is its
        // WeakCallbackHandler, which forwards the message to the dispatcher.
        Handler.Callback callback = ((AIDLCfg) commCfg.getConnectCfg()).getCallback();
        if (callback != null) {
            callback.handleMessage(Message.obtain(null, -259));
        }
    }
}
