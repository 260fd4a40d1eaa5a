/*
 * Settings for an AIDL channel. The three strings default to empty, not null. Equality and hashing
 * use only the package, action and channel name, so two configs that differ only in extras,
 * callback or timeout count as equal. CommCfg.equals relies on this through Objects.equals.
 */
package com.pax.poscomm.aidl.config;

import android.os.Bundle;
import android.os.Handler;

import com.pax.poscomm.config.ConnectCfg;

import java.util.Objects;

/**
 * AIDL channel settings: the service's package and action, the channel name that selects how
 * messages are wrapped ("poslink", "poslink_callback" or another), extras sent when binding, and
 * the callback that receives the service's messages.
 */
public class AIDLCfg extends ConnectCfg {
    private String packageName = "";
    private String action = "";
    private String connectChannel = "";
    /**
     * May stay null; nothing here requires extras.
     */
    private Bundle extras;
    /**
     * Not part of equals or hashCode; swapping callbacks does not change which config it counts
     * as.
     */
    private Handler.Callback callback;

    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getConnectChannel() {
        return connectChannel;
    }

    public void setConnectChannel(String connectChannel) {
        this.connectChannel = connectChannel;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Handler.Callback getCallback() {
        return callback;
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean equals(Object o) {
        // There is no same-instance shortcut, but the field comparisons give the same result for
        // an instance compared with itself.
        if (!(o instanceof AIDLCfg)) return false;
        AIDLCfg that = (AIDLCfg) o;
        return packageName.equals(that.packageName) && action.equals(that.action)
                && connectChannel.equals(that.connectChannel);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal configs hash alike.
        return Objects.hash(packageName, action, connectChannel);
    }
}
