/*
 * Holds one process-wide provider of business callbacks, which dispatchers look up when a step
 * needs one.
 */
package com.pax.posproto.aidl.poslink.callback;

import com.pax.posproto.aidl.poslink.callback.authorizecard.AuthorizeCallback;
import com.pax.posproto.aidl.poslink.callback.getpinblock.GetPINBlockCallback;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAccountCallback;

/**
 * 回调注册器<br/>
 * 按需注册需要回调的实现
 */
public class CallbackRegister {
    public interface CallbackProvider {

        default AuthorizeCallback getAuthorizeCallback() {
            return null;
        }

        default GetPINBlockCallback getPINBlockCallback() {
            return null;
        }

        default InputAccountCallback getInputAccountCallback() {
            return null;
        }

    }

    /**
     * Static and unsynchronized. registerCallback replaces it, and passing null brings back the
     * default empty provider.
     */
    private static CallbackProvider provider;

    /**
     * 获得回调代理
     *
     * @return 回调代理
     */
    public static CallbackProvider getProvider() {
        // With nothing registered, each call returns a new empty provider whose getters all yield
        // null, so callers must check the result.
        if (provider == null) {
            return new CallbackProvider() {
            };
        }
        return provider;
    }

    /**
     * 注册回调,请在callback中提前实现好各种业务的回调器
     *
     * @param callback 回调实现
     */
    public static void registerCallback(CallbackProvider callback) {
        provider = callback;
    }
}
