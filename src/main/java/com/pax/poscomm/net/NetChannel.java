/*
 * Base class for network channels. It copies host, port, timeout, JSON flag and path out of the
 * config's NETCfg into protected fields. Subclasses read those fields rather than the config. The
 * constructor and updateConfig share the same copy step, so a new config refreshes every field at
 * once.
 */
package com.pax.poscomm.net;

import com.pax.poscomm.base.connection.ConnectImpl;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.net.config.NETCfg;

/**
 * Base of the network channels: the host, port, timeout and HTTP settings of the configuration.
 */
public abstract class NetChannel implements ConnectImpl {
    protected CommCfg commCfg;
    protected String ip;
    protected int port;
    protected int timeOut;
    protected boolean isJson;
    protected String path;

    public NetChannel(CommCfg commCfg) {
        // Runs before any subclass field initialiser, so the copied fields are set before subclass
        // construction goes on.
        updateConfig(commCfg);
    }

    @Override
    public void updateConfig(CommCfg commCfg) {
        this.commCfg = commCfg;
        // The config must hold a NETCfg; any other settings class causes a ClassCastException
        // here.
        NETCfg cfg = (NETCfg) commCfg.getConnectCfg();
        ip = cfg.getIp();
        port = cfg.getPort();
        timeOut = cfg.getTimeout();
        isJson = cfg.isJson();
        path = cfg.getPath();
    }

    @Override
    public CommCfg getCommCfg() {
        return commCfg;
    }

    protected String getCommCfgStr(CommCfg cfg) {
        // The type comes from the argument, while host, port, timeout and path come from this
        // channel's fields. For example, HTTP, "printer", 8080, json and path "pay" give "HTTP
        // printer:8080 timeout 60000 json /pay".
        return cfg.getType() + " " + ip + ":" + port + " timeout " + timeOut + (isJson ? " json /" + path : "");
    }
}
