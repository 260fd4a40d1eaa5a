/*
 * Builds dynamic proxies around the Proxy2 that ProxyUtils returns for a CommCfg. Every call on
 * such a proxy lands in invoke, which forwards to invokeMethod only when the target has a comm
 * implementation. Without one, int-returning calls get -10, and only updateConfig or
 * CommCfg-returning calls still reach the target. invokeMethod logs int and void results and
 * rethrows the target's own exceptions.
 */
package com.pax.poscomm;

import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.base.proxy.Proxy2;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.ProxyUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Invocation handler that wraps a communication proxy and logs call results
 */
public class CommProxyHandler implements InvocationHandler {
    private Proxy2 target;

    private CommProxyHandler(Proxy2 target) {
        this.target = target;
    }

    /**
     * Throws IllegalArgumentException when ProxyUtils has no Proxy2 for this configuration.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ICommProxy> T createProxy(CommCfg commCfg) {
        Proxy2 target = ProxyUtils.getProxy(commCfg);
        if (target == null) {
            throw new IllegalArgumentException("CommType not supported");
        }
        return (T) wrapProxy(target);
    }

    @Override
    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
        Object res = null;
        if (target.getCommImpl() != null) {
            res = invokeMethod(method, args);
        } else {
            CommLog.v("PreCheck failed, skip invoke method");

            String rt = method.getReturnType().getName();
            if ("int".equals(rt)) {
                // -10 stands in for a real int result; other skipped calls return null.
                res = -10;
            } else {
                if (method.getName().equals("updateConfig") || CommCfg.class.getName().equals(rt)) {
                    res = invokeMethod(method, args);
                }
            }
        }

        return res;
    }

    @SuppressWarnings("unchecked")
    private static <T extends ICommProxy> T wrapProxy(Proxy2 target) {
        // The proxy implements only Proxy2, so callers cast to Proxy2 or one of its supertypes.
        return (T) Proxy.newProxyInstance(target.getClass().getClassLoader(), new Class[]{Proxy2.class}, new CommProxyHandler(target));
    }

    private Object invokeMethod(Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        String retTypeName = method.getReturnType().getName();
        Object ret;

        try {
            ret = method.invoke(target, args);

            //print return code
            if ("int".equals(retTypeName)) {
                int n = (int) ret;

                // For read only positive lengths are logged; for other int methods a negative
                // value is an error, e.g. -3 logs "error: -3".
                if ("read".equals(methodName)) {
                    if (n > 0) {
                        CommLog.print("[read length " + n + "]");
                    }
                } else {
                    logResult(methodName, n < 0 ? "error: " + n : "success");
                }
            } else if ("void".equals(retTypeName)) {
                logResult(methodName, "success");
            }
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the exception the target threw rather than the
            // reflection wrapper.
            throw e.getTargetException(); // 将内部异常抛出
        } catch (Exception e) {
            CommLog.exceptionLog(e);
            throw new RuntimeException("unexpected invocation exception: " + e.getMessage());
        }

        return ret;
    }

    private void logResult(String method, Object res) {
        CommLog.v("[" + method + " " + res + "]");
    }
}
