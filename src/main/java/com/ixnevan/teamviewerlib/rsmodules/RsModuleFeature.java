/*
 * Feature identifiers that modules declare and exchange with the peer as plain int values.
 * Features are grouped by name prefix, and the numbers repeat across groups: MA_NAME, MP_PID and
 * MSL_LOGLEVEL are all 1. So a value alone does not identify a constant.
 * RsModule.handleRequestFeatures resolves a value only against the module's own feature list, so a
 * module's list must not hold two constants with the same value. The nested AppSource enum is a
 * separate byte-coded pair.
 */
package com.ixnevan.teamviewerlib.rsmodules;

// Values are only unique within each group; different groups reuse the same numbers.
public enum RsModuleFeature {
    /**
     * Value 0 is also used by MC_NONE and MS_NONE.
     */
    MODULE_ALL_NO_FEATURES(0),
    MM_CPUUSAGE(1001),
    MM_CPUFREQUENCY(1002),
    //
    MM_BATTERYLEVEL(2001),
    MM_BATTERYCHARGINGSTATE(2002),
    MM_BATTERYTEMPERATURE(2003),
    //
    MM_RAMUSAGE(3001),
    //
    MM_WIFIENABLED(4001),
    MM_WIFIIPADDRESS(4002),
    MM_WIFISSID(4003),
    MM_WIFIMACADDRESS(4004),
    //
    MM_DISKUSAGEINTERNAL(5001),
    MM_DISKUSAGEEXTERNAL(5002),
    MM_EXTERNALDISKMOUNTED(5003),
    //
    MM_BLUETOOTHENABLED(6001),

    /**
     * Numbering restarts here. Values from 1 to 9 and from 51 to 53 collide with the MP and other
     * groups below.
     */
    MA_NAME(1),
    MA_INSTALL_DATE(2),
    MA_UPDATE_DATE(3),
    MA_VERSION_CODE(4),
    MA_VERSION_NAME(5),
    MA_SIZE(6),
    MA_CODE_SIZE(7),
    MA_DATA_SIZE(8),
    MA_CACHE_SIZE(9),
    MA_FUNC_GETICON(51),
    MA_FUNC_INSTALL_APP(52),
    MA_FUNC_REMOVE_APPS(53),


    MP_PID(1),
    MP_NAME(2),
    MP_MEMORY_USED(3),
    MP_SERVICE_COUNT(4),
    MP_TYPE(6),
    MP_STARTTIME(7),
    MP_FUNC_GETICON(51),
    MP_FUNC_STOPPROCESSES(52),
    MP_FUNC_UPDATEINTERVAL(53),


    MWC_SSID(1),
    MWC_ENCRYPTION_TYPE(2),
    MWC_PASSWORD(3),
    MWC_IDENTIFIER(4),
    MWC_ANY(20),
    MWC_OPEN(21),
    MWC_WEP(22),
    MWC_WPA_WPA2_PSK(23),
    MWC_GET_WIFI_CONFIGURATIONS(101),
    MWC_ADD_WIFI_CONFIGURATION(102),
    MWC_CHANGE_WIFI_CONFIGURATION(103),
    MWC_REMOVE_WIFI_CONFIGURATION(104),
    MWC_MONITOR_CONFIGURATIONS(105),


    MSL_LOGLEVEL(1),
    MSL_PID(2),
    MSL_MSG(3),
    MSL_TIMESTAMP(4),
    MSL_PROCESSNAME(5),


    MMC_ACCOUNT_TYPE(1),
    MMC_ADDRESS(2),
    MMC_ACCOUNT_NAME(3),
    MMC_IN_AUTH(4),
    MMC_IN_HOSTNAME(5),
    MMC_IN_USERNAME(6),
    MMC_IN_USERPW(7),
    MMC_IN_PORT(8),
    MMC_IN_USESSL(9),
    MMC_OUT_AUTH(10),
    MMC_OUT_HOSTNAME(11),
    MMC_OUT_USERNAME(12),
    MMC_OUT_USERPW(13),
    MMC_OUT_PORT(14),
    MMC_OUT_USESSL(15),
    MMC_EMAILAUTH_NONE(30),
    MMC_EMAILAUTH_PASSWORD(31),
    MMC_EMAILAUTH_CRAMMD5(32),
    MMC_EMAILAUTH_NTLM(33),
    MMC_EMAILAUTH_HTTPMD5(34),

    MMC_POP(50),
    MMC_IMAP(51),

    MMC_GET_MAIL_CONFIGURATIONS(101),
    MMC_ADD_MAIL_CONFIGURATION(102),
    MMC_CHANGE_MAIL_CONFIGURATION(103),
    MMC_REMOVE_MAIL_CONFIGURATION(104),


    MEC_EMAILADDRESS(1),
    MEC_HOSTADDRESS(2),
    MEC_USERNAME(3),
    MEC_USERPW(4),
    MEC_USESSL(5),
    MEC_DOMAIN(6),

    MEC_GET_EXCHANGE_CONFIGURATIONS(101),
    MEC_ADD_EXCHANGE_CONFIGURATION(102),
    MEC_CHANGE_EXCHANGE_CONFIGURATION(103),
    MEC_REMOVE_EXCHANGE_CONFIGURATION(104),


    /**
     * Shares 0 with MODULE_ALL_NO_FEATURES and MS_NONE.
     */
    MC_NONE(0),
    MC_EXTENDED_CLIPBOARD(1),


    MS_NONE(0),
    MS_CAN_CONTROL(1),
    MS_MUST_EXPAND_SCREEN_GRABBING_FIRST(2);
    private final int value;

    RsModuleFeature(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * The constructor narrows the int codes 0 and 1 to bytes, which getCode returns.
     */
    public enum AppSource {
        System(0),
        Installed(1);

        private final byte code;

        AppSource(int code) {
            this.code = (byte) code;
        }

        public final byte getCode() {
            return code;
        }
    }
}
