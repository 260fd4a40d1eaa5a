/*
 * Pairs a comm type string with the Android context and that type's connect settings.
 * ConfigBuilder keeps one instance: the constructor stores the context, createConnectConfig sets
 * the type and asks ProxyUtils for a new settings object of that type, and build returns that same
 * instance without copying it. Equality ignores the context. Two configs are equal when their
 * types match and their connect settings are equal by their own equals.
 */
package com.pax.poscomm.config;

import android.content.Context;

import com.pax.poscomm.utils.ProxyUtils;

import java.util.Objects;

/**
 * A communication configuration: the comm type, the Android context and the type's connect
 * settings. Built with ConfigBuilder.
 */
public class CommCfg {

    /**
     * Type names as strings; NETChannelHelper turns them to lower case to name a channel.
     */
    public interface CommType {
        String TCP = "TCP";
        String SSL = "SSL";
        String HTTP = "HTTP";
        String HTTPS = "HTTPS";
        String USB = "USB";
        String AIDL = "AIDL";
        String CABLE = "CABLE";
    }

    /**
     * Starts as an empty string, so equals works before createConnectConfig is called.
     */
    private String type = "";
    private Context context;
    private ConnectCfg connectCfg;

    public String getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public ConnectCfg getConnectCfg() {
        return connectCfg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommCfg)) return false;
        CommCfg that = (CommCfg) o;
        return type.equals(that.type) && Objects.equals(connectCfg, that.connectCfg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, connectCfg);
    }

    public static class ConfigBuilder {
        private final CommCfg cfg = new CommCfg();

        public ConfigBuilder(Context context) {
            cfg.context = context;
        }

        /**
         * Sets the type and a new connect config of that type (from the type's config class).
         */
        public ConfigBuilder createConnectConfig(String type) {
            // Calling this again replaces both type and settings; any settings filled in earlier
            // are lost.
            cfg.type = type;
            cfg.connectCfg = ProxyUtils.getConnectCfg(type);
            return this;
        }

        public CommCfg build() {
            // Returns the shared instance, so builder calls made after build still change the
            // returned config.
            return cfg;
        }
    }
}
