/*
 * Routes calls made on a dynamic proxy to one protocol implementation. createImpl picks the AIDL
 * implementation when the channel type is AIDL and the cable one for every other type, then
 * initialises it. createProxy wraps a handler in a java.lang.reflect.Proxy that exposes
 * ProtocolImpl. invoke forwards each call to impl by reflection and rethrows whatever the target
 * threw.
 */
package com.pax.posproto.base;

import com.pax.poscomm.config.CommCfg;
import com.pax.posproto.aidl.AIDLProto;
import com.pax.posproto.cable.CABLEProto;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.entity.ProtoResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Invocation handler of the protocol proxies: calls go to the implementation chosen for the
 * channel (AIDL or cable).
 */
public class BaseProtocolHandler implements InvocationHandler {
    /**
     * The object that every proxied call lands on; invoke needs it set before the first call.
     */
    protected ProtocolImpl impl;

    protected static ProtocolImpl createImpl(ProtoCfg protoCfg, ProtoCallback callback) {
        // Only an AIDL channel type gets AIDLProto; every other type falls to CABLEProto.
        ProtocolImpl impl = CommCfg.CommType.AIDL.equals(protoCfg.commCfg().getType()) ? new AIDLProto() : new CABLEProto();
        // init runs before the impl is handed out, so a caller never receives an uninitialised
        // one.
        impl.init(protoCfg, callback);
        return impl;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends IProtocol> T createProxy(ProtocolImpl impl, InvocationHandler handler) {
        // The proxy implements ProtocolImpl only, so T must be IProtocol or ProtocolImpl; any
        // other type fails with a ClassCastException where the result is assigned.
        return (T) Proxy.newProxyInstance(impl.getClass().getClassLoader(), new Class[]{ProtocolImpl.class}, handler);
    }

    /**
     * The blocking calls (those that answer a ProtoResult) must not run on the main thread.
     */
    protected boolean shouldCheckThread(String functionName, String functionReturn) {
        // Decides by comparing the return type's class name as text; example: processCmd returns
        // ProtoResult and is checked, while cancel returns void and is not.
        return ProtoResult.class.getName().equals(functionReturn);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Reflection wraps anything the target throws in an InvocationTargetException.
            return method.invoke(impl, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers catch the original exception, such as a TimeoutException
            // from processCmd, just as the interface declares it.
            throw e.getTargetException();
        }
    }
}
