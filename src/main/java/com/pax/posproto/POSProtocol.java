package com.pax.posproto;

import com.pax.poscomm.POSComm;
import com.pax.posproto.base.IProtocol;
import com.pax.posproto.base.ProtocolImpl;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;

import java.util.LinkedHashMap;

/**
 * <p>
 * The POSProtocol class encapsulates methods for creating instances
 * of dynamic proxy {@link IProtocol} for a POS communication protocol,
 * such as getProtocol(). Instances are pooled per configuration.
 *
 */
public class POSProtocol {
    /**
     * The third argument makes the map access-ordered, so each get moves the entry to the end.
     * Nothing is ever removed, so every configuration stays pooled. Lookup depends on ProtoCfg's
     * equals and hashCode.
     */
    private static LinkedHashMap<ProtoCfg, ProtocolImpl> protoPool =
            new LinkedHashMap<ProtoCfg, ProtocolImpl>(10, 0.75f, true);

    /**
     * Get an instance of the actual implementation protocol according to the specific provided
     * configurations with {@link ProtoCallback} set to null.
     *
     * @return instance of the actual implementation protocol
     */
    public synchronized static IProtocol getProtocol(ProtoCfg protoCfg) {
        // The cast selects the two-argument overload.
        return getProtocol(protoCfg, (ProtoCallback) null);
    }

    /**
     * Get an instance of the actual implementation protocol according to the specific provided
     * configurations and {@link ProtoCallback} .
     *
     * @return instance of the actual implementation protocol
     */
    public synchronized static IProtocol getProtocol(ProtoCfg protoCfg, ProtoCallback callback) {
        // A reused instance is reinitialized with the new callback after a 500 ms pause. Both
        // overloads are synchronized on the class, so the pause also blocks every other
        // getProtocol caller. An interrupt ends the pause early and init still runs.
        ProtocolImpl protoImpl = protoPool.get(protoCfg);
        if (protoImpl != null) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            protoImpl.init(protoCfg, callback);
        } else {
            // New instances come from GuardedProtocolHandler, so main-thread calls are refused.
            // The instance is then pooled under this configuration.
            protoImpl = GuardedProtocolHandler.createProtocolWithCallback(protoCfg, callback);
            protoPool.put(protoCfg, protoImpl);
        }
        return protoImpl;
    }

    /**
     * Set Log file Path on the device.
     *
     * @param dirPath  the log file path
     * @param filename the log file name
     */
    public static void setLogDirFile(String dirPath, String filename) {
        POSComm.setLogDirFile(dirPath, filename);
    }

    /**
     * Delegates to {@link POSComm#setLogMaxDay(int)}.
     */
    public static void setLogMaxDay(int maxDayFile) {
        POSComm.setLogMaxDay(maxDayFile);
    }

    /**
     * Delegates to {@link POSComm#setLogMaxSize(int)}.
     */
    public static void setLogMaxSize(int maxSize) {
        POSComm.setLogMaxSize(maxSize);
    }

    /**
     * Delegates to {@link POSComm#setLogLevel(int)}.
     */
    public static void setLogLevel(int logLevel) {
        POSComm.setLogLevel(logLevel);
    }

    public static void setLogLevel(int logLevel, int minLogLeve) {
        POSComm.setLogLevel(logLevel, minLogLeve);
    }

}
