/*
 * Builds the module-activation broadcast. The module type goes in as an extra at construction.
 * Optional key/value pairs gathered through putUserInfo are attached as one map extra just before
 * sending.
 */
package com.velmeren.Helpers.Intents;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.Module.Type;

import java.util.HashMap;

public class ActivateModuleIntentBuilder extends IntentBuilder {
    /**
     * Created on the first putUserInfo call, so an intent with no user info carries no map extra
     * at all.
     */
    private HashMap<String, Object> mUserInfo;

    public ActivateModuleIntentBuilder(Type type) {
        super(Module.ACTIVATE_MODULE_BROADCAST);
        putExtra(Module.ACTIVATE_MODULE_KEY_FOR_TYPE, type);
    }

    /**
     * Repeating a key overwrites its earlier value. Returns this for chaining.
     */
    public ActivateModuleIntentBuilder putUserInfo(String key, Object value) {
        if (mUserInfo == null) {
            mUserInfo = new HashMap<>();
        }
        mUserInfo.put(key, value);

        return this;
    }

    @Override
    protected void beforeBroadcast() {
        if (mUserInfo != null) {
            putExtra(Module.ACTIVATE_MODULE_USER_INFO, mUserInfo);
        }

        super.beforeBroadcast();
    }
}
