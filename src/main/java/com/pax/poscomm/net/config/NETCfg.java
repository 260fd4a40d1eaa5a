/*
 * Network channel settings; host and path default to empty strings and port to 0. Equality and
 * hash cover host, port, JSON flag and path but not the inherited timeout, so configs that differ
 * only in timeout are equal.
 */
package com.pax.poscomm.net.config;

import com.pax.poscomm.config.ConnectCfg;

import java.util.Objects;

/**
 * Network channel settings: host, port, and for the HTTP channels whether JSON is posted to a path.
 */
public class NETCfg extends ConnectCfg {
    private String ip = "";
    private int port;
    private boolean json;
    private String path = "";

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NETCfg)) return false;
        NETCfg that = (NETCfg) o;
        // The primitives are compared first and the strings last; all four must match.
        return port == that.port && json == that.json && ip.equals(that.ip) && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port, json, path);
    }
}
