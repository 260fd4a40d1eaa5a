/*
 * Controls terminal system settings by calling vendor classes found by name through the loader
 * that NeptuneBase.loadDex returns. The settings cover APNs, POS menu items, screen saver and
 * screen-off time, system bars and hardware keys, Ethernet and Wi-Fi addressing, mobile data and
 * SIM choice. Each public static method looks up its class by name, finds a method by name and
 * parameter types, and invokes it either statically or on an instance it obtains. Results are
 * converted into this library's types, such as ApnInfo. No state is kept between calls. Any
 * exception is caught and turned into a fallback return value (false, null, -1, an empty string,
 * or true for the is... state getters) instead of being thrown.
 */
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poslink.entity.ApnInfo;
import com.pax.poslink.entity.LanParam;
import com.pax.poslink.entity.POSMenu;
import com.pax.poslink.entity.WifiParam;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Some miscellaneous settings.
 */
public class MiscSettings {
    /**
     * Timeouts are in milliseconds, e.g. TWO_MINUTES is 2 * 60 * 1000 = 120000; the largest finite
     * value, TWENTY_FOUR_HOUR = 86400000, still fits in an int.
     */
    public enum ScreenOffTime {
        FIFTEEN_SECONDS(15 * 1000),
        THIRTY_SECONDS(30 * 1000),
        ONE_MINUTES(60 * 1000),
        TWO_MINUTES(2 * 60 * 1000),
        FIVE_MINUTES(5 * 60 * 1000),
        TEN_MINUTES(10 * 60 * 1000),
        THIRTY_MINUTES(30 * 60 * 1000),
        ONE_HOUR(60 * 60 * 1000),
        TWO_HOUR(2 * 60 * 60 * 1000),
        FOUR_HOUR(4 * 60 * 60 * 1000),
        EIGHT_HOUR(8 * 60 * 60 * 1000),
        TWELVE_HOUR(12 * 60 * 60 * 1000),
        SIXTEEN_HOUR(16 * 60 * 60 * 1000),
        TWENTY_FOUR_HOUR(24 * 60 * 60 * 1000),
        /**
         * NEVER uses Integer.MAX_VALUE (2147483647) rather than a separate code, so
         * setScreenOffTime passes it to the vendor like any other timeout.
         */
        NEVER(Integer.MAX_VALUE);
        private int value;

        ScreenOffTime(int value) {
            this.value = value;
        }

        /**
         * Get enum name by enum value.
         * 
         * @param value
         * @return null if no element match.
         */
        public static String getName(int value) {
            // Linear scan by exact millisecond value, so getName(60000) gives "ONE_MINUTES"; a
            // value such as the -1 failure result of getScreenOffTime matches nothing and yields
            // null.
            for (ScreenOffTime iterator : ScreenOffTime.values()) {
                if (iterator.getValue() == value) {
                    return iterator.name();
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The four loaders differ only in the fully qualified class name; each throws if loadDex or
     * loadClass fails, and every caller catches that.
     */
    private static Class<?> getEthernetManagerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.EthernetManager");
    }

    private static Class<?> getEthernetParaClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.model.ETHERNET_PARA");
    }

    private static Class<?> getMiscSettingsClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.MiscSettings");
    }

    private static Class<?> getPaxPhoneManagerClass(Context context) throws Exception {
        return NeptuneBase.loadDex(context).loadClass("com.pax.api.network.PaxPhoneManager");
    }

    /**
     * Passes the byte array unchanged to the vendor addApns and returns its boolean; any exception
     * yields false.
     */
    public static boolean addApns(Context context, byte[] data) {
        try {
            return (boolean) getMiscSettingsClass(context).getMethod("addApns", byte[].class).invoke(null, data);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Rebuilds the caller's POSMenu-keyed map as one keyed by the vendor PosMenu enum, matching
     * constants by name, and then hands it to the vendor disablePosMenu. The method returns true
     * once that call completes without throwing; the vendor result is not examined.
     */
    public static boolean disablePosMenu(Context context, Map<POSMenu, Boolean> settings) {
        try {
            @SuppressWarnings("unchecked")
            Method method = getMiscSettingsClass(context).getMethod("disablePosMenu", Map.class);

            // The vendor enum is loaded separately because the vendor method needs its constants,
            // and this library's POSMenu values cannot be passed in their place.
            Class<?> posMenuclass = NeptuneBase.loadDex(context).loadClass("com.pax.api.model.PosMenu");
            Method menuValueOf = posMenuclass.getMethod("valueOf", String.class);
            Object[] positions = posMenuclass.getEnumConstants();

            @SuppressWarnings("unchecked")
            Set<Map.Entry<POSMenu, Boolean>> input = settings.entrySet();
            Map<Object, Boolean> output = new HashMap<Object, Boolean>();
            for (Map.Entry<POSMenu, Boolean> item : input) {
                String name = item.getKey().name();
                // valueOf is static, so Method.invoke ignores the positions array given as
                // receiver. A POSMenu name with no vendor counterpart makes valueOf throw, which
                // ends the call before the vendor method runs and returns false.
                Object position = menuValueOf.invoke(positions, name);
                output.put(position, item.getValue());
            }
            // Only the translated map is passed; the caller's map is read, not changed.
            method.invoke(null, output);

            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * start/not start Screen Saver.
     * 
     * @param context
     * @param enabled
     *            needs to be started if enabled.
     * @return
     */
    public static boolean enabledScreenSaver(Context context, boolean enabled) {
        try {
            // The vendor setter's return is ignored, so true only means the call did not throw.
            getMiscSettingsClass(context).getMethod("setScreenSaverEnabled", boolean.class).invoke(null, enabled);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Returns null both when the vendor list is null and on failure, so callers cannot tell these
     * apart; an empty vendor list gives an empty result.
     */
    public static List<ApnInfo> getApnList(Context context) {
        try {
            @SuppressWarnings("unchecked")
            List<Object> objList = (List<Object>) getMiscSettingsClass(context).getMethod("getApnList").invoke(null);
            List<ApnInfo> apnList = null;
            if (objList != null) {
                apnList = new ArrayList<ApnInfo>();
                for (Object objInfo : objList) {
                    // toApnInfo returns null for an element whose fields cannot be read, and that
                    // null is still added, so the list may contain null entries.
                    ApnInfo apnInfo = toApnInfo(objInfo);
                    apnList.add(apnInfo);
                }
            }
            return apnList;
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    public static ApnInfo getCurrentApn(Context context) {
        try {
            Object apnInfo = getMiscSettingsClass(context).getMethod("getCurrentApn").invoke(null);
            // A null vendor result passes through toApnInfo as null.
            return toApnInfo(apnInfo);
        } catch (Exception e) {
            logException(e);
            return null;
        }
    }

    /**
     * Returns the vendor timeout in milliseconds, or -1 on failure; a null vendor result fails the
     * unboxing to int and also yields -1.
     */
    public static int getScreenOffTime(Context context) {
        try {
            return (int) getMiscSettingsClass(context).getMethod("getScreenOffTime").invoke(null);
        } catch (Exception e) {
            logException(e);
            return -1;
        }
    }

    public static String getScreenSaver(Context context) {
        try {
            // Returns an empty string on failure; a null from the vendor is returned as null.
            return (String) getMiscSettingsClass(context).getMethod("getScreenSaverPackageName").invoke(null);
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }

    /**
     * whether Home key has been disabled.
     * 
     * @param context
     * @return
     */
    public static boolean isHomeKeyEnable(Context context) {
        try {
            // The vendor reports a disabled flag, so it is negated; if the call fails or a null
            // result cannot be unboxed, the key is reported as enabled. The other is...Enable and
            // is...Visible getters follow the same pattern.
            return !(boolean) getMiscSettingsClass(context).getMethod("isHomeKeyDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether Navigation Bar view has been disabled.
     * 
     * @param context
     * @return
     */
    public static boolean isNavigationBarEnable(Context context) {
        try {
            return !(boolean) getMiscSettingsClass(context).getMethod("isNavigationBarDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether Navigation Bar view has been set to invisible. Calling this
     * method corresponds to {@link #setNavigationBarVisible(Context, boolean)}
     * .
     * 
     * @param context
     * @return
     */
    public static boolean isNavigationBarVisible(Context context) {
        try {
            // Negates the vendor's invisible flag; as with the other getters, a failure reports
            // the bar as visible.
            return !(boolean) getMiscSettingsClass(context).getMethod("isNavigationBarInvisible").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether Power Key has been disabled.
     * 
     * @param context
     * @return
     */
    public static boolean isPowerKeyEnable(Context context) {
        try {
            return !(boolean) getMiscSettingsClass(context).getMethod("isPowerKeyDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether Recent Key has been disabled.
     * 
     * @param context
     * @return
     */
    public static boolean isRecentKeyEnable(Context context) {
        try {
            return !(boolean) getMiscSettingsClass(context).getMethod("isRecentKeyDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether Status Bar view has been disabled.
     * 
     * @param context
     * @return
     */
    public static boolean isStatusBarEnable(Context context) {
        try {
            return !(boolean) getMiscSettingsClass(context).getMethod("isStatusBarDisabled").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether Status Bar view has been set to invisible.
     * 
     * @param context
     * @return
     */
    public static boolean isStatusBarVisible(Context context) {
        try {
            return !(boolean) getMiscSettingsClass(context).getMethod("isStatusBarInvisible").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    /**
     * whether settings of WIFI Hotspot has been disabled.
     * 
     * @param context
     * @return
     */
    public static boolean isWifiHotspotSettingsEnable(Context context) {
        try {
            // The vendor getter name ends in "Disable", not "Disabled" as in the other getters,
            // and the lookup uses this exact spelling.
            return !(boolean) getMiscSettingsClass(context).getMethod("isWifiHotspotDisable").invoke(null);
        } catch (Exception e) {
            logException(e);
            return true;
        }
    }

    public static boolean removeApn(Context context, String apnId) {
        try {
            // Returns the vendor's boolean for removing the APN with this id, or false on any
            // failure.
            return (boolean) getMiscSettingsClass(context).getMethod("removeApn", String.class).invoke(null, apnId);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enable or disable Home key.
     * 
     * @param context
     * @param enable
     * @return
     */
    public static boolean setHomeKeyEnable(Context context, boolean enable) {
        try {
            // The vendor setter takes a disable flag, so enable is inverted. true means only that
            // no exception occurred, since the vendor return is not read. The other set...Enable
            // and set...Visible setters work the same way.
            getMiscSettingsClass(context).getMethod("setHomeKeyDisable", boolean.class).invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setLanParam(Context context, LanParam lanParam) {
        // A null parameter object is rejected before any vendor class is loaded.
        if (lanParam == null) {
            return false;
        }
        try {
            // The EthernetManager comes from its static getInstance(Context) on each call, and
            // ethOpen runs on it before either DHCP or a static configuration is applied.
            Object ethernetManager = getEthernetManagerClass(context)
                    .getMethod("getInstance", Context.class)
                    .invoke(null, context);

            ethernetManager.getClass().getMethod("ethOpen").invoke(ethernetManager);

            // In DHCP mode the address fields of lanParam are not read.
            if (lanParam.isDhcp()) {
                ethernetManager.getClass().getMethod("openDhcp").invoke(ethernetManager);
            } else {
                Class<?> ethernetParaClass = getEthernetParaClass(context);
                // The vendor parameter object is built with its no-argument constructor and filled
                // through public fields. A missing field or a value of the wrong type throws, and
                // the method returns false without calling ethSet.
                Object ethernetPara = ethernetParaClass.newInstance();
                Field hostIp = ethernetParaClass.getField("host_ip");
                hostIp.set(ethernetPara, lanParam.getLocalIp());

                Field hostMask = ethernetParaClass.getField("host_mask");
                hostMask.set(ethernetPara, lanParam.getSubnetMask());

                Field gwIp = ethernetParaClass.getField("gw_ip");
                gwIp.set(ethernetPara, lanParam.getGateway());

                Field dnsIp1 = ethernetParaClass.getField("dns_ip1");
                dnsIp1.set(ethernetPara, lanParam.getDns1());

                Field dnsIp2 = ethernetParaClass.getField("dns_ip2");
                dnsIp2.set(ethernetPara, lanParam.getDns2());

                // ethSet is looked up with the vendor parameter class as its argument type, so the
                // object built above must be of that exact class.
                ethernetManager.getClass().getMethod("ethSet", ethernetParaClass).invoke(ethernetManager, ethernetPara);
            }

            // true means every reflective step completed; the return values of ethOpen, openDhcp
            // and ethSet are not checked.
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setMobileDataEnable(Context context, boolean enabled) {
        // The flag selects one of two parameterless vendor methods, and that method's boolean
        // result is returned as is.
        String enableMethodName = enabled ? "enableMobileData" : "disableMobileData";
        try {
            return (boolean) getMiscSettingsClass(context).getMethod(enableMethodName).invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enables/Disables Navigation Bar view.
     * 
     * @param context
     * @param enable
     *            enables the navigation bar view if it is true.
     * @return
     */
    public static boolean setNavigationBarEnable(Context context, boolean enable) {
        try {
            getMiscSettingsClass(context).getMethod("setNavigationBarDisable", boolean.class).invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set visibility for Navigation Bar view.
     * 
     * @param context
     * @param visible
     * @return
     */
    public static boolean setNavigationBarVisible(Context context, boolean visible) {
        try {
            // Inverted like the enable setters: visible=true sends invisible=false.
            getMiscSettingsClass(context).getMethod("setNavigationBarInvisible", boolean.class).invoke(null, !visible);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enable or disable physical keys {POWER, BACK, RECENT, HOME, VOL+, VOL-}
     * 
     * @param context
     * @param enable
     * @return false on failure
     */
    public static boolean setPhysicalKeyEnable(Context context, boolean enable) {
        // Same two-method selection as setMobileDataEnable; one vendor call switches the keys, and
        // its boolean is returned.
        String enableMethodName = enable ? "enableKeyEvent" : "disableKeyEvent";
        try {
            return (boolean) getMiscSettingsClass(context).getMethod(enableMethodName).invoke(null);
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enable/Disable Power Key.
     * 
     * @param context
     * @param enable
     * @return
     */
    public static boolean setPowerKeyEnable(Context context, boolean enable) {
        try {
            getMiscSettingsClass(context).getMethod("setPowerKeyDisable", boolean.class).invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enable or disable Recent Key.
     * 
     * @param context
     * @param enable
     * @return
     */
    public static boolean setRecentKeyEnable(Context context, boolean enable) {
        try {
            getMiscSettingsClass(context).getMethod("setRecentKeyDisable", boolean.class).invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setScreenOffTime(Context context, ScreenOffTime time) {
        try {
            // A null time throws when its value is read, and the catch turns that into false;
            // otherwise the constant's millisecond value is passed.
            getMiscSettingsClass(context).getMethod("setScreenOffTime", int.class).invoke(null, time.getValue());
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean setScreenSaver(Context context, String packageName, String appHomePage) {
        try {
            // The context is forwarded to the vendor method together with both strings.
            getMiscSettingsClass(context).getMethod("setScreenSaver", Context.class, String.class, String.class)
                    .invoke(null, context, packageName, appHomePage);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set type to activate an existing Screen Saver.
     * 
     * @param context
     * @param appType
     * @return
     */
    public static boolean setScreenSaverActivateType(Context context, int appType) {
        try {
            // appType is passed through without any range check.
            getMiscSettingsClass(context).getMethod("setScreenSaverActivateType", int.class).invoke(null, appType);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enables/Disables Status Bar view.
     * 
     * @param context
     * @param enable
     *            enables the status bar view if it is true.
     * @return
     */
    public static boolean setStatusBarEnable(Context context, boolean enable) {
        try {
            getMiscSettingsClass(context).getMethod("setStatusBarDisable", boolean.class).invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Set visibility for Status Bar view.
     * 
     * @param context
     * @param visible
     * @return
     */
    public static boolean setStatusBarVisible(Context context, boolean visible) {
        try {
            getMiscSettingsClass(context).getMethod("setStatusBarInvisible", boolean.class).invoke(null, !visible);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Enable or disable settings of Wifi Hotspot.
     * 
     * @param context
     * @param enable
     * @return
     */
    public static boolean setWifiHotspotSettingsEnable(Context context, boolean enable) {
        try {
            // The vendor method here is named disableWifiHotspot, but it still takes a disable
            // flag, so enable is inverted.
            getMiscSettingsClass(context).getMethod("disableWifiHotspot", boolean.class).invoke(null, !enable);
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * settings for static ip.
     * 
     * @param context
     * @param staticIpParam
     *            parameters needed to set.
     * @return true means set is well done.
     */
    public static boolean setWifiStaticIp(Context context, WifiParam staticIpParam) {
        try {
            String ipAddr = staticIpParam.getLocalIp();
            String gateway = staticIpParam.getGateway();
            int prefixLength = staticIpParam.getNetworkPrefixLength();
            String dns1 = staticIpParam.getDns1();
            String dns2 = staticIpParam.getDns2();
            boolean reconnect = staticIpParam.isReconnect();

            // Unlike most setters here, this returns the vendor's boolean result rather than a
            // fixed true.
            boolean value = (boolean) getMiscSettingsClass(context)
                    .getMethod("setWifiStaticIPConfig", String.class, String.class, int.class, String.class, String.class, boolean.class)
                    .invoke(null, ipAddr, gateway, prefixLength, dns1, dns2, reconnect);
            return value;

        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean switchAPN(Context context, String apn, String localApnName, String mcc){
        try {
            // The vendor switchAPN returns an int; only the value 1 maps to true, so 0 or any
            // other code gives false.
            return (int) getMiscSettingsClass(context)
                    .getMethod("switchAPN", String.class, String.class, String.class)
                    .invoke(null, apn, localApnName, mcc)==1;

        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    public static boolean switchSimCard(Context context, int cardNumber) {
        try {
            // The first attempt uses the vendor MiscSettings switchSimCard. Any exception,
            // including a missing method, moves to the PaxPhoneManager path below.
            return (boolean) getMiscSettingsClass(context).getMethod("switchSimCard", int.class).invoke(null, cardNumber);
        } catch (Exception e) {
            LogStaticWrapper.getLog().d("PhoneManager switch sim");
            try {
                // PaxPhoneManager is obtained through a parameterless static getInstance, unlike
                // EthernetManager, which takes a Context.
                Class<?> clazzPaxPhoneManager = getPaxPhoneManagerClass(context);
                Object instancePaxPhoneManager = clazzPaxPhoneManager.getMethod("getInstance").invoke(null);

                // cardNumber is treated as 1-based and converted to a 0-based slot, e.g. card 2
                // queries slot 1.
                int[] subIds = (int[]) clazzPaxPhoneManager.getMethod("getSubId", int.class).invoke(instancePaxPhoneManager, cardNumber - 1);
                // Only a result of exactly one subscription id is accepted; null, empty or
                // multiple ids fall through to false.
                if (subIds != null && subIds.length == 1) {
                    clazzPaxPhoneManager.getMethod("setDefaultDataSubId", int.class).invoke(instancePaxPhoneManager, subIds[0]);
                    return true;
                }
            } catch (Exception e1) {
                // The first failure is logged, together with the second, only when the fallback
                // also throws.
                logException(e);
                logException(e1);
            }
            return false;
        }
    }

    /**
     * Shared failure path for the public methods: prints the stack trace and sends the exception
     * to the library log.
     */
    private static void logException(Exception e) {
        e.printStackTrace();
        LogStaticWrapper.getLog().exceptionLog(e);
    }

    /**
     * Copies 23 public fields from a vendor APN object into an ApnInfo by name. getField sees only
     * public fields, so a missing or non-public field throws and null is returned.
     */
    private static ApnInfo toApnInfo(Object instance) {
        if (instance == null) {
            return null;
        }

        // Field lookups and reads share one try, so the first failure stops the copy and yields
        // null rather than a partly filled ApnInfo.
        try {
            ApnInfo apnInfo = null;
            Field apnField = instance.getClass().getField("apn");
            Field authtypeField = instance.getClass().getField("authtype");
            Field bearerField = instance.getClass().getField("bearer");
            Field carrierEnabledField = instance.getClass().getField("carrier_enabled");
            Field currentField = instance.getClass().getField("current");
            Field idField = instance.getClass().getField("id");
            Field mccField = instance.getClass().getField("mcc");
            Field mmscField = instance.getClass().getField("mmsc");
            Field mmsportField = instance.getClass().getField("mmsport");
            Field mmsproxyField = instance.getClass().getField("mmsproxy");
            Field mncField = instance.getClass().getField("mnc");
            Field mvno_match_dataField = instance.getClass().getField("mvno_match_data");
            Field mvno_typeField = instance.getClass().getField("mvno_type");
            Field nameField = instance.getClass().getField("name");
            Field numericField = instance.getClass().getField("numeric");
            Field passwordField = instance.getClass().getField("password");
            Field portField = instance.getClass().getField("port");
            Field protocolField = instance.getClass().getField("protocol");
            Field proxyField = instance.getClass().getField("proxy");
            Field roaming_protocolField = instance.getClass().getField("roaming_protocol");
            Field serverField = instance.getClass().getField("server");
            Field typeField = instance.getClass().getField("type");
            Field userField = instance.getClass().getField("user");

            // Arguments follow the order of ApnInfo's constructor. Field.get boxes primitive
            // values, so the Integer and Boolean casts work whether the vendor fields are
            // primitive or boxed. A type mismatch throws ClassCastException into the catch.
            apnInfo = new ApnInfo(
                    (String) apnField.get(instance),
                    (Integer) authtypeField.get(instance),
                    (Integer) bearerField.get(instance),
                    (Boolean) carrierEnabledField.get(instance),
                    (Integer) currentField.get(instance),
                    (Integer) idField.get(instance),
                    (String) mccField.get(instance),
                    (String) mmscField.get(instance),
                    (String) mmsportField.get(instance),
                    (String) mmsproxyField.get(instance),
                    (String) mncField.get(instance),
                    (String) mvno_match_dataField.get(instance),
                    (String) mvno_typeField.get(instance),
                    (String) nameField.get(instance),
                    (String) numericField.get(instance),
                    (String) passwordField.get(instance),
                    (String) portField.get(instance),
                    (String) protocolField.get(instance),
                    (String) proxyField.get(instance),
                    (String) roaming_protocolField.get(instance),
                    (String) serverField.get(instance),
                    (String) typeField.get(instance),
                    (String) userField.get(instance));

            return apnInfo;
        } catch (Exception e) {
            // Unlike logException, this path logs without printing the stack trace.
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return null;
    }

    /**
     * Overload that also sends mnc and a network type to the five-argument vendor switchAPN; as
     * before, only a result of 1 maps to true.
     */
    public static boolean switchAPN(Context context, String apn, String localApnName, String mcc,String mnc,int networkType) {
        try {
            return (int) getMiscSettingsClass(context)
                    .getMethod("switchAPN", String.class, String.class, String.class,String.class,int.class)
                   .invoke(null, apn, localApnName, mcc,mnc,networkType)==1;

        } catch (Exception e) {
            logException(e);
            return false;
        }
    }
}
