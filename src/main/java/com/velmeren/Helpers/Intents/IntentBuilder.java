/*
 * Wraps an Intent for broadcasts. A subclass fixes the action and extras, and broadcast() runs the
 * beforeBroadcast hook before handing the intent to BroadcastManager. Static factories create each
 * concrete builder, and Specific groups further ones. The builder keeps one Intent, so extras from
 * every call accumulate, and broadcasting again resends the same instance.
 */
package com.velmeren.Helpers.Intents;

import android.content.Intent;

import com.velmeren.Configuration.Module.Type;
import com.velmeren.Helpers.Intents.Specific.TeeSheetOrderChangedIntentBuilder;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.io.Serializable;

public abstract class IntentBuilder {
    public IntentBuilder(String action) {
        mIntent = new Intent(action);
    }

    private Intent mIntent;

    public final static class Specific {
        public static TeeSheetOrderChangedIntentBuilder teeSheetOrderChanged() {
            return new TeeSheetOrderChangedIntentBuilder();
        }
    }

    /**
     * Primitive values are boxed to fit this Serializable overload. The return type is the base
     * class, so subclass-only methods must come before this call in a chain.
     */
    public IntentBuilder putExtra(String key, Serializable value) {
        mIntent.putExtra(key, value);
        return this;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public void broadcast() {
        // The hook runs first so subclasses can add late extras to the intent that is sent.
        beforeBroadcast();
        BroadcastManager.sendBroadcast(mIntent);
    }

    protected void beforeBroadcast() {}

    /**
     * Runs broadcast(), including its hook, through ThreadsHelper.runOnUiThread.
     */
    public void broadcastOnMainThread() {
        ThreadsHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                broadcast();
            }
        });
    }

    public static ActivateModuleIntentBuilder activateModule(Type type) {
        return new ActivateModuleIntentBuilder(type);
    }

    public static DataDidChangeIntentBuilder dataDidChange(Class entityClass) {
        return new DataDidChangeIntentBuilder(entityClass);
    }

    public static DataDidChangeIntentBuilder dataDidChange(String eventName, long mobileId) {
        return new DataDidChangeIntentBuilder(eventName, mobileId);
    }

    public static ModuleBadgeCountChangedIntentBuilder moduleBadgeCountDidChange(Type type, long badgesCount) {
        return new ModuleBadgeCountChangedIntentBuilder(type, badgesCount);
    }
}
