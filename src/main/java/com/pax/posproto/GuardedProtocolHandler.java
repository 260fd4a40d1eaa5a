package com.pax.posproto;

import android.os.Looper;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.base.BaseProtocolHandler;
import com.pax.posproto.base.IProtocol;
import com.pax.posproto.base.ProtocolImpl;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.entity.ProtoResult;

import java.lang.reflect.Method;

/**
 * Proxy handler that refuses the calls picked by shouldCheckThread when they are made on the
 * Android main thread. It returns an error result instead of running them.
 */
public class GuardedProtocolHandler extends BaseProtocolHandler {
    private GuardedProtocolHandler(ProtocolImpl protocolImpl) {
        this.impl = protocolImpl;
    }

    /**
     * Create the instance of the actual implementation protocol without a callback.
     *
     * @param protoCfg configurations to create the specific protocol according to
     * @return dynamic proxy {@link IProtocol} according to the given configurations
     */
    public static <T extends IProtocol> T createProtocol(ProtoCfg protoCfg) {
        return createProtocolWithCallback(protoCfg, null);
    }

    /**
     * Create the instance of the actual implementation protocol
     *
     * @param protoCfg configurations to create the specific protocol according to
     * @return dynamic proxy {@link IProtocol} according to the given configurations and callback
     */
    public static <T extends IProtocol> T createProtocolWithCallback(ProtoCfg protoCfg, ProtoCallback callback) {
        // The proxy and this handler wrap the same impl, so the checked calls reach it through
        // super.invoke.
        ProtocolImpl impl = createImpl(protoCfg, callback);
        return createProxy(impl, new GuardedProtocolHandler(impl));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final String functionName = method.getName();
        String functionReturn = method.getReturnType().getName();

        // The error ProtoResult is returned in place of the method's real result. It must be
        // assignable to the declared return type, or the proxy call throws ClassCastException.
        if (shouldCheckThread(functionName, functionReturn) && isMainThread()) {
            ProtoResult result = new ProtoResult();
            result.errCode = -1;
            result.errMsg = "Cannot Run in Main Thread.";
            CommLog.v("Cannot Run in Main Thread.");
            return result;
        }

        return super.invoke(proxy, method, args);
    }

    private static boolean isMainThread() {
        // Compares against the main Looper's thread, so this works only on the Android runtime.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }
}
