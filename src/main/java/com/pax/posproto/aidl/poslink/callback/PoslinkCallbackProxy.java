/*
 * Poslink proxy variant that also listens on the host's callback channel. It switches the connect
 * config to the callback action and installs a handler that forwards incoming messages to a
 * PosMessageDispatcher, which is given the application's original handler. The dispatcher lives
 * from connect to disconnect, and write picks its state machine before sending.
 */
package com.pax.posproto.aidl.poslink.callback;

import android.os.Handler;
import android.os.Message;

import com.pax.poscomm.aidl.config.AIDLCfg;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.PoslinkProxy;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.utils.ProtoCommUtils;

import java.lang.ref.WeakReference;

public class PoslinkCallbackProxy extends PoslinkProxy {
    private final Handler.Callback originalCallback;
    private PosMessageDispatcher channel;

    public PoslinkCallbackProxy(CommCfg commCfg) {
        super(commCfg);
        // super runs first, so the package has already been resolved with needsCallbackChannel
        // true before the action and handler are replaced.
        AIDLCfg connectCfg = (AIDLCfg) commCfg.getConnectCfg();
        connectCfg.setAction("com.pax.us.std.poslink.callback.aidl");
        originalCallback = connectCfg.getCallback();
        connectCfg.setCallback(new WeakCallbackHandler(this));
    }

    @Override
    public void disconnect() {
        super.disconnect();
        if (channel != null) {
            channel.release();
            channel = null;
        }
    }

    @Override
    public int connect() {
        // channel is created here, so write relies on connect having been called first; a
        // reconnect after disconnect gets a new dispatcher.
        if (channel == null) {
            channel = new PosMessageDispatcher(originalCallback);
        }
        return super.connect();
    }


    @Override
    public int write(CommRequest request) {
        // The command type is always parsed as the classic protocol.
        ProtoCfg.ProtocolType protocolType = ProtoCfg.ProtocolType.CLASSIC;
        String cmdType = ProtoCommUtils.getRequestCmdType(request.getData(), protocolType);
        channel.selectStateMachine(cmdType);
        return super.write(request);
    }

    @Override
    public boolean needsCallbackChannel() {
        return true;
    }


    public static class WeakCallbackHandler implements Handler.Callback {
        /**
         * Only a weak reference is kept, so the handler stored in the config does not keep the
         * proxy alive. Once the proxy is collected, or while there is no channel, handleMessage
         * returns false.
         */
        private final WeakReference<PoslinkCallbackProxy> proxyRef;

        public WeakCallbackHandler(PoslinkCallbackProxy proxy) {
            this.proxyRef = new WeakReference<>(proxy);
        }

        @Override
        public boolean handleMessage(Message message) {
            CommLog.print("AIDLCallback:" + message.what);
            PoslinkCallbackProxy proxy = proxyRef.get();
            if (proxy != null && proxy.channel != null) {
                return proxy.channel.dispatch(message);
            }
            return false;
        }


    }
}
