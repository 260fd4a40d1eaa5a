/*
 * Finds implementation classes for a communication type by building fully qualified class names
 * from the type string and loading them through ClassUtils. Types HTTP, HTTPS, SSL and TCP all
 * fold into the net package and NET prefix; any other type uses its lowercase form as package and
 * uppercase form as prefix. getConnectImpl(commCfg) chains two lookups: the type's ChannelHelper
 * parses a channel name from the config, and that name picks the connection class. Request,
 * response and channel helper lookups fall back to a second class when the first yields null.
 */
package com.pax.poscomm.utils;

import com.pax.poscomm.base.ChannelHelper;
import com.pax.poscomm.base.connection.ConnectImpl;
import com.pax.poscomm.base.proxy.Proxy2;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.config.ConnectCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;

public class ProxyUtils {

    public static <T extends Proxy2> T getProxy(CommCfg commCfg) {
        String type = commCfg.getType();
        // Example: type "TCP" gives com.pax.poscomm.net.NETProxy, built through its CommCfg
        // constructor; type must be non-null, as non-net types call toLowerCase.
        String lowType = isNetType(type) ? "net" : type.toLowerCase();
        String upType = isNetType(type) ? "NET" : type.toUpperCase();

        String className = "com.pax.poscomm." + lowType + ".";

        // The cast is unchecked, so a loaded class that is not a T only fails where the caller
        // assigns the result.
        return (T) ClassUtils.getClassInstance(className + upType + "Proxy", new Class[]{CommCfg.class}, commCfg);
    }

    public static <T extends ChannelHelper> T getProxyChannelHelper(String type) {
        String lowType = isNetType(type) ? "net" : type.toLowerCase();
        String upType = isNetType(type) ? "NET" : type.toUpperCase();

        String className = "com.pax.poscomm." + lowType + ".";
        ChannelHelper defaultChannelHelper = (ChannelHelper) ClassUtils.getClassInstance(className + upType + "ChannelHelper");
        // Tries the ChannelHelper class first and the DefaultChannelHelper class only if that
        // yields null.
        if (defaultChannelHelper == null) {
            defaultChannelHelper = (ChannelHelper) ClassUtils.getClassInstance(className + upType + "DefaultChannelHelper");
        }
        return (T) defaultChannelHelper;
    }

    public static <T extends ConnectImpl> T getConnectImpl(CommCfg commCfg) {
        String proxyChannelName = ProxyUtils.getProxyChannelName(commCfg);
        return getConnectImpl(commCfg, proxyChannelName);
    }

    /**
     * Like the other lookups this folds network types into net, e.g. type "TCP" with channel
     * "tcp" loads com.pax.poscomm.net.tcp.NET_tcp.
     */
    public static <T extends ConnectImpl> T getConnectImpl(CommCfg commCfg, String proxyChannelName) {
        String type = commCfg.getType();
        String lowType = isNetType(type) ? "net" : type.toLowerCase();
        String upType = isNetType(type) ? "NET" : type.toUpperCase();
        // The channel name is lowercased for the package segment but used as given in the class
        // suffix.
        String upPro = proxyChannelName;
        return (T) ClassUtils.getClassInstance("com.pax.poscomm." + lowType + "." + proxyChannelName.toLowerCase() + "."
                + upType + "_" + upPro, new Class[]{CommCfg.class}, commCfg);
    }

    public static String getProxyChannelName(CommCfg commCfg) {
        // Stays empty when no channel helper is found for the type.
        String channelName = "";
        ChannelHelper proxyChannelHelper = ProxyUtils.getProxyChannelHelper(commCfg.getType());
        if (proxyChannelHelper != null) {
            channelName = proxyChannelHelper.parseChannelName(commCfg);
        }
        CommLog.v("ChannelName:" + channelName);
        return channelName;
    }

    public static <T extends ConnectCfg> T getConnectCfg(String type) {
        String lowType = isNetType(type) ? "net" : type.toLowerCase();
        String upType = isNetType(type) ? "NET" : type.toUpperCase();
        return (T) ClassUtils.getClassInstance("com.pax.poscomm." + lowType + ".config." + upType + "Cfg");
    }

    public static <T extends CommRequest> T getCommRequest(String type) {
        String upType = isNetType(type) ? "NET" : type.toUpperCase();
        String lowType = isNetType(type) ? "net" : type.toLowerCase();
        CommRequest request = (T)ClassUtils.getClassInstance("com.pax.poscomm." + lowType + ".entity." + upType + "Request");
        // Falls back to the base CommRequest when the type has no own request class;
        // getCommResponse does the same with CommResponse.
        if (request == null) {
            request = (T)ClassUtils.getClassInstance("com.pax.poscomm.entity.CommRequest");
        }
        return (T) request;
    }

    public static <T extends CommResponse> T getCommResponse(String type) {
        String upType = isNetType(type) ? "NET" : type.toUpperCase();
        String lowType = isNetType(type) ? "net" : type.toLowerCase();
        CommResponse response = (T)ClassUtils.getClassInstance("com.pax.poscomm." + lowType + ".entity." + upType + "Response");
        if (response == null) {
            response = (T) ClassUtils.getClassInstance("com.pax.poscomm.entity.CommResponse");
        }
        return (T) response;
    }

    /**
     * 判断是否网络类型
     *
     * @param type CommCfg.CommType
     * @return true/false
     */
    public static boolean isNetType(String type) {
        // Comparison is exact and case-sensitive, so "tcp" is not a net type and maps to package
        // tcp.
        return "HTTP".equals(type)
                || "HTTPS".equals(type)
                || "SSL".equals(type)
                || "TCP".equals(type);
    }
}
