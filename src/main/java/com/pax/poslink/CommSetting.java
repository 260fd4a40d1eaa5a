/*
 * Holds connection settings for the link to a terminal: the link type (AIDL by default, with the
 * known types listed in commTypeList), serial port and baud rate, IP address and port, Bluetooth
 * MAC address, timeout, proxy flag and device name. Each validating setter returns false and keeps
 * the previous value when it rejects its input, and returns true once the value is stored. The
 * deprecated public fields, file constructor and save method are separate from the private fields
 * that the getters and setters use. The host value is private and can be reached only by callers
 * that CommUtil2.isInternalCaller accepts.
 */
package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.device.CommUtil2;
import com.pax.poslink.util.LogStaticWrapper;

public class CommSetting {
    public static final String UART = "UART";
    public static final String TCP = "TCP";
    public static final String SSL = "SSL";
    public static final String HTTP = "HTTP";
    public static final String HTTPS = "HTTPS";
    public static final String BT = "BLUETOOTH";
    public static final String USB = "USB";
    public static final String AIDL = "AIDL";
    public static String[] commTypeList = new String[]{UART,
            TCP,
            SSL,
            HTTP,
            HTTPS,
            BT,
            USB,
            AIDL};
	/**
	 * Only these exact strings pass setBaudRate, and the match is sensitive to whitespace, so
	 * "9600 " is refused.
	 */
	private static final String[] baudRates = new String[] {"1200", "2400", "4800", "9600", "14400", "19200", "19600", "38400", "115200"};

    @Deprecated
    public String CommType;
    @Deprecated
    public String TimeOut;
    // UART args
    @Deprecated
    public String SerialPort;
    // Tcp/ssl args
    @Deprecated
    public String DestIP;
    @Deprecated
    public String DestPort;
    // Bt args
    @Deprecated
    public String MacAddr;
    /**
     * The file name is ignored, so this builds the same default settings as the no-argument
     * constructor.
     */
    @Deprecated
    public CommSetting(String fileName) {
    }

    public CommSetting() {
    }

    private String host = "";
    /**
     * AIDL remains the link type until setType stores another value.
     */
    private String type = AIDL;
    private String timeOut = "";
    private String serialPort = "";
    private String baudRate = "";
    private String destIP = "";
    private String destPort = "";
    private String macAddr = "";
    private boolean enableProxy;
    private String deviceName = "";

    /**
     * Writes nothing and always returns 0.
     */
    @Deprecated
    public int SaveCommSettingFile() {
       return 0;
    }

    public String getType() {
        return type;
    }

    public boolean setType(String type) {
        // Any non-empty string is stored as given, including one not listed in commTypeList; an
        // empty string is refused.
        if (type.isEmpty())
            return false;
        this.type = type;
        return true;
    }

    public String getSerialPort() {
        return serialPort;
    }

    public boolean setSerialPort(String serialPort) {
        if (serialPort.isEmpty())
            return false;
        this.serialPort = serialPort;
        return true;
    }

    public String getBaudRate() {
        return baudRate;
    }

    public boolean setBaudRate(String baudRate) {
        // The value must be non-empty and one of baudRates: "115200" is stored, while "57600"
        // returns false.
        if (baudRate.isEmpty()||!isBaudRate(baudRate))
            return false;
        this.baudRate = baudRate;
        return true;
    }

    private static boolean isBaudRate(String rate) {
        for (String str : baudRates) {
            if (rate.equals(str)) {
                return true;
            }
        }
        return false;
    }

    public String getDestIP() {
        return destIP;
    }

    public boolean setDestIP(String destIP) {
        // Stored without a check, and this setter always returns true.
        this.destIP = destIP;
        return true;
    }

    public String getDestPort() {
        return destPort;
    }

    public boolean setDestPort(String destPort) {
        if(destPort.isEmpty())
            return false;
        // The text must parse as an int from 1 to 65565; "8080" is stored as the original string,
        // while "0" is refused and "http" is refused after a verbose log line.
        int port = 0;
        try {
            port = Integer.parseInt(destPort);
        } catch (NumberFormatException e) {
            LogStaticWrapper.getLog().v("DestPort setting error: " + destPort);
            return false;
        }
        if (port<1||port>65565)
            return false;
        this.destPort = destPort;
        return true;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public boolean setMacAddr(String macAddr) {
        if (macAddr.isEmpty()&&!macAddr.matches("([0-9a-fA-F]{2}:){3}([0-9a-fA-F]{2})"))
            return false;
        this.macAddr = macAddr;
        return true;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public boolean setTimeOut(String timeOut) {
        if (timeOut == null||timeOut.isEmpty())
            return false;
        int timeout = 0;
        try {
            timeout = Integer.parseInt(timeOut);
        } catch (NumberFormatException e) {
            LogStaticWrapper.getLog().v("TimeOut setting error: " + timeOut);
            return false;
        }
        // -1 and every non-negative whole number are accepted; "-2" or "abc" leaves the old
        // timeout in place.
        if (timeout < -1)
            return false;
        this.timeOut = timeOut;
        return true;
    }

    private String getHost(Context context) {
        // Both host accessors check the caller through the Context and throw IllegalAccessError
        // instead of reading or writing when the check fails.
        if (CommUtil2.isInternalCaller(context))
            return this.host;
        else
            throw new IllegalAccessError("Internal API, not allow to call");
    }

    private void setHost(Context context, String host) {
        if (CommUtil2.isInternalCaller(context))
            this.host = host;
        else
            throw new IllegalAccessError("Internal API, not allow to call");
    }

    public boolean isEnableProxy() {
        return enableProxy;
    }

    public void setEnableProxy(boolean b) {enableProxy = b;}

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {this.deviceName = deviceName;}
}
