/*
 * Reads and changes the device's saved Wi-Fi networks through the platform WifiManager, converting
 * between its WifiConfiguration objects and WifiConfigEntry values. Every public method looks up
 * the Wi-Fi service afresh through AppContextHelper and returns null or false when the service is
 * not a WifiManager. Reading classifies each saved network through getEncryptionType. Adding and
 * updating go through toWifiConfiguration, which quotes the SSID and sets the allowed
 * authentication, key-management, cipher and protocol bits from the entry's encryption. They then
 * enable the network and save the configuration list.
 */
package com.ixnevan.incomingsessionlib.deviceconfiguration;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigField.WifiEncryption;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WifiConfigHelper {
    /**
     * Returns null rather than an empty list when the service is missing or the platform reports
     * no list. Configurations without an SSID are skipped and logged.
     */
    public static final List<WifiConfigEntry> getConfigurations() {
        Object manager = AppContextHelper.getSystemService(Context.WIFI_SERVICE);

        if(manager instanceof WifiManager) {
            WifiManager wifi = (WifiManager) manager;
            List<WifiConfiguration> configurations = wifi.getConfiguredNetworks();

            if(configurations == null)
            {
                Logging.d("WifiConfigurationHelper", "getConfiguredNetworks returned null!"); //$NON-NLS-1$
                return null;
            }
            
            List<WifiConfigEntry> entries = new ArrayList<WifiConfigEntry>(configurations.size());

            for(WifiConfiguration config : configurations)
            {
                if(config != null && config.SSID != null)
                {
                    // Removes every double quote in the name, not only the enclosing pair; for
                    // example, the stored "home" becomes home. No password is read, so these
                    // entries carry a null password.
                    String ssid = config.SSID.replaceAll("\"", "");//remove quotes surrounding SSID
                    entries.add(new WifiConfigEntry(config.networkId, ssid, getEncryptionType(config)));
                }
                else
                {
                    Logging.c("WifiConfigurationHelper", "getConfigurations(): Skipped invalid Wifi configuration"); //$NON-NLS-1$
                }
            }
            
            return entries;
        }

        Logging.d("WifiConfigurationHelper", "getConfigurations: couldn't get wifi service"); //$NON-NLS-1$
        return null;
    }

    /**
     * Returns true only when addNetwork yields a non-negative id and saveConfiguration succeeds.
     * The result of enableNetwork is not checked.
     */
    public static final boolean addConfiguration(WifiConfigEntry entry) {
        WifiConfiguration config = toWifiConfiguration(entry);
        
        Object manager = AppContextHelper.getSystemService(Context.WIFI_SERVICE);

        if(manager instanceof WifiManager) {
            WifiManager wifi = (WifiManager) manager;
                        
            int networkId = wifi.addNetwork(config);
            if(networkId > -1) {
                // Passing false for disableOthers leaves the other saved networks enabled, so the
                // device is not forced onto this one.
                wifi.enableNetwork(networkId, false);
                return wifi.saveConfiguration();
            } else {
                Logging.d("WifiConfigurationHelper", "addConfiguration(): addNetwork failed"); //$NON-NLS-1$
                return false;
            }
        } else {            
            return false;
        }
    }
    
    /**
     * toWifiConfiguration copies the id only when it is non-negative. The entry must therefore
     * carry the id of an already saved network for updateNetwork to know which one to change.
     */
    public static final boolean updateConfiguration(WifiConfigEntry entry) {
        WifiConfiguration config = toWifiConfiguration(entry);
        
        Object manager = AppContextHelper.getSystemService(Context.WIFI_SERVICE);

        if(manager instanceof WifiManager) {
            WifiManager wifi = (WifiManager) manager;
            int networkId = wifi.updateNetwork(config);
            if(networkId > -1) {
                wifi.enableNetwork(networkId, false);
                return wifi.saveConfiguration();
            } else {
                Logging.d("WifiConfigurationHelper", "changeConfiguration(): updateNetwork failed"); //$NON-NLS-1$
                return false;
            }
        }
        return false;
    }
    
    /**
     * Returns the result of removeNetwork, or false without a WifiManager.
     */
    public static final boolean removeConfiguration(int id) {
        Object manager = AppContextHelper.getSystemService(Context.WIFI_SERVICE);

        if(manager instanceof WifiManager) {
            WifiManager wifi = (WifiManager) manager;
            return wifi.removeNetwork(id);
        } else {
            return false;
        }
    }
    
    /**
     * Returns the SSID as stored by the platform, still quoted, unlike getConfigurations.
     */
    public static final String getSsid(int id) {
        // Negative ids are rejected before the Wi-Fi service is looked up.
        if(id < 0) {
            Logging.d("WifiConfigurationHelper", "getSSID: id must be non-negative"); //$NON-NLS-1$
            return null;
        }
        
        Object manager = AppContextHelper.getSystemService(Context.WIFI_SERVICE);

        if(manager instanceof WifiManager) {
            WifiManager wifi = (WifiManager) manager;
            List<WifiConfiguration> configurations = wifi.getConfiguredNetworks();
            
            if(configurations != null) {
                // Returns the SSID of the first configuration with this id. The "not found" log
                // covers both a null list and a list with no matching id.
                for(int i = 0; i < configurations.size(); ++i) {
                    WifiConfiguration config = configurations.get(i);
                    
                    if(config.networkId == id) {
                        return config.SSID;
                    }
                }
            }
            
            Logging.c("WifiConfigurationHelper", "getSSID: id not found"); //$NON-NLS-1$
        } else {
            Logging.d("WifiConfigurationHelper", "getSSID: couldn't get wifi service"); //$NON-NLS-1$
        }

        return null;
    }
    
    /**
     * Builds a fresh WifiConfiguration from an entry. Fields the entry leaves null or negative
     * keep the platform's defaults.
     */
    private static final WifiConfiguration toWifiConfiguration(WifiConfigEntry entry) {
        WifiConfiguration config = new WifiConfiguration();
        
        int id = entry.getNetworkId();
        if(id >= 0) {
            config.networkId = id;
        }
        
        String ssid = entry.getSsid();
        if(ssid != null) {
            config.SSID = quoteSsid(ssid);
        }
        
        // Every configuration built here is marked hidden, so the platform scans for it by name
        // even when the network does not broadcast.
        config.hiddenSSID = true;
        config.status = WifiConfiguration.Status.ENABLED;
        
        WifiEncryption encryption = entry.getEncryption();
        
        // A null encryption leaves every allowed-bit set at its default and also skips both key
        // blocks below, since neither condition matches null.
        if(encryption != null) {
            // Encryption algorithms:
            // 1. Open
            // 2. WEP
            // 3. WPA Personal
            
            // Allow open and shared authentication (WEP only)
            boolean openSystem = encryption == WifiEncryption.Any || encryption == WifiEncryption.WEP;
            boolean sharedKey = encryption == WifiEncryption.Any || encryption == WifiEncryption.WEP;
            
            // Set the key management to enabled (WPA Personal only)
            boolean keyMgmtNone = encryption != WifiEncryption.WPA_WPA2_PSK;
            boolean keyMgmtWPA = encryption == WifiEncryption.Any || encryption == WifiEncryption.WPA_WPA2_PSK;
            
            // Always disabled
            boolean keyMgmtWPA_EAP = false;
            
            // Protocols
            boolean protoWPA = true;
            // The protocol and cipher flags below do not depend on the encryption type, so every
            // type allows WPA and RSN with CCMP and TKIP.
            boolean protoRSN = true;
            
            // Pairwise Ciphers
            boolean pairwiseCipherWEP40 = false;
            boolean pairwiseCipherCCMP = true;
            boolean pairwiseCipherTKIP = true;
            
            // Group Ciphers
            boolean groupCipherWEP40 = true;
            boolean groupCipherWEP104 = true;
            boolean groupCipherCCMP = true;
            boolean groupCipherTKIP = true;
            
            // Worked cases: WPA_WPA2_PSK gives open false, shared false, NONE false and WPA_PSK
            // true. WEP gives open, shared and NONE true and WPA_PSK false. Open leaves only NONE
            // true. Any sets all four true.
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.LEAP, false);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN, openSystem);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED, sharedKey);
            
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP, groupCipherCCMP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP, groupCipherTKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104, groupCipherWEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40, groupCipherWEP40);
            
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X, false);
    
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE, keyMgmtNone);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP, keyMgmtWPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK, keyMgmtWPA);
            
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP, pairwiseCipherCCMP);
            // pairwiseCipherWEP40 is false for every encryption, so this clears the NONE pairwise
            // bit.
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.NONE, pairwiseCipherWEP40);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP, pairwiseCipherTKIP);
            
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN, protoRSN);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA, protoWPA);
        }
        
        // Set the pre-shared key (WPA Personal only)
        if(encryption == WifiEncryption.Any || encryption == WifiEncryption.WPA_WPA2_PSK)
        {
            String password = entry.getPassword();
            if(password != null) {
                // The passphrase is wrapped in double quotes, which the platform reads as an ASCII
                // passphrase. A side that already has a quote is not quoted again.
                config.preSharedKey = quoteSsid(password);
            }
        }

        // Set the WEP keys
        if(encryption == WifiEncryption.Any || encryption == WifiEncryption.WEP)
        {
            // With Any, the same password is stored both as the pre-shared key above and as WEP
            // key 0 here.
            String password = entry.getPassword();
            if(password != null) {
                // A key of 10, 26 or 58 hex digits is passed raw as a hex WEP key, and anything else
                // is quoted as ASCII; e.g. "1A2B3C4D5E" stays raw, "pass1" becomes "\"pass1\"".
                String[] wepKeys = {
                        !isHexKey(password) ? quoteSsid(password) : password,
                        null, null, null };
    
                config.wepKeys = wepKeys;
                // Only slot 0 holds a key, so transmission is pointed at that slot.
                config.wepTxKeyIndex = 0;
            }
        }
        
        return config;
    }
    
    /**
     * Adds a double quote at each end that lacks one; for example, home becomes "home", and "home
     * becomes "home". Null passes through as null.
     */
    private static final String quoteSsid(String ssid) {
        if(ssid == null) return null;
        
        String newSsid = ssid;
        
        if(!newSsid.startsWith("\"")) newSsid = "\"" + newSsid;
        if(!newSsid.endsWith("\"")) newSsid = newSsid + "\"";
        
        return newSsid;
    }
    
    /**
     * The cheap length test runs first, so most passwords skip the regex. Pattern.matches requires
     * the whole string to consist of hex digits.
     */
    private static final boolean isHexKey(String password) {
        int length = password.length();
        return (length == 10 || length == 26 || length == 58)
                && Pattern.matches("[0-9a-fA-F]+", password);
    }
    
    /**
     * True only when the current connection info reports this same network id.
     */
    public static final boolean isConnected(int networkId) {
        Object manager = AppContextHelper.getSystemService(Context.WIFI_SERVICE);

        if(manager instanceof WifiManager) {
            WifiManager wifi = (WifiManager) manager;
            
            WifiInfo info = wifi.getConnectionInfo();
            if(info == null) {
                return false;
            } else {
                return networkId == info.getNetworkId();
            }
        } else {
            return false;
        }
    }
    
    /**
     * Checks in priority order. WPA_PSK wins even if other bits are set; either enterprise key
     * management then maps to Any; a non-null first WEP key means WEP; anything else is Open. For
     * example, a network that allows WPA_PSK and also holds a WEP key is reported as WPA_WPA2_PSK.
     */
    public static WifiEncryption getEncryptionType(WifiConfiguration config){
        
        if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return WifiEncryption.WPA_WPA2_PSK;
        } else if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)){
            return WifiEncryption.Any;
        } else if (config.wepKeys[0] != null) {
            return WifiEncryption.WEP;
        } else {
            return WifiEncryption.Open;
        }
    }
}
