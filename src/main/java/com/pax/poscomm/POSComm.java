/*
 * Static entry point that hands out communication proxies from CommProxyHandler, fresh or cached
 * per CommCfg, and forwards log settings to CommLog. newCachedProxy is synchronized because it
 * reads and writes the shared pool.
 */
package com.pax.poscomm;

import com.pax.poscomm.base.ICommProxy;
import com.pax.poscomm.base.connection.ConnectImpl;
import com.pax.poscomm.base.proxy.Proxy2;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.utils.CommLog;

import java.util.LinkedHashMap;

/**
 * Main entry for PAX communication handle
 */
public class POSComm {
    /**
     * Access-ordered map (third argument true), so each lookup moves its entry to the end; nothing
     * here evicts entries.
     */
    private static LinkedHashMap<CommCfg, Proxy2> commPool = new LinkedHashMap<>(10, 0.75f, true);

    /**
     * 获取连接的代理句柄，(不同)连接会被缓存
     *
     * @param commCfg 连接配置
     * @return 代理句柄
     */
    public static synchronized ICommProxy newCachedProxy(CommCfg commCfg) {
        ConnectImpl conn = commPool.get(commCfg);
        if (conn != null) {
            // Reusing a cached proxy refreshes its config; the handler forwards updateConfig even
            // when the target has no comm implementation.
            conn.updateConfig(commCfg);
        } else {
            conn = (Proxy2) CommProxyHandler.createProxy(commCfg);
            ((LinkedHashMap) commPool).put(commCfg, conn);
        }

        return conn;
    }

    /**
     * 获取连接的代理句柄
     *
     * @param commCfg 连接配置
     * @return 代理句柄
     */
    public static ICommProxy newProxy(CommCfg commCfg) {
        return CommProxyHandler.createProxy(commCfg);
    }

    /**
     * 设置日志存储目录及文件名规则
     *
     * @param path   Log目录
     * @param format Log文件名规则
     */

    public static void setLogDirFile(String path, String format) {
        CommLog.setLogDir(path);
        CommLog.setLogName(format);
    }

    /**
     * 设置日志输出等级
     */
    public static void setLogLevel(int level) {
        // Applies the same level to local and remote logging.
        setLogLevel(level, level);
    }

    /**
     * 设置日志最大保留天数
     */
    public static void setLogMaxDay(int day) {
        CommLog.setLogMaxDay(day);
    }

    /**
     * 设置日志最大容量
     */
    public static void setLogMaxSize(int sizeInGb) {
        CommLog.setLogMaxSize(sizeInGb);
    }

    /**
     * 设置日志输出等级
     */
    public static void setLogLevel(int logLevel, int remoteLogLevel) {
        CommLog.setLogLevel(logLevel, remoteLogLevel);
    }
}
