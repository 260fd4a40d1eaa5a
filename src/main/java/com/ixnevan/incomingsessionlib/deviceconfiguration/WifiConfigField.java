/*
 * Pairs each Wi-Fi configuration field with the integer code that RsModuleFeature assigns it. The
 * nested enum does the same for each encryption type, so both can be passed around as plain ints.
 * Unknown takes the literal 0 rather than a feature.
 */
package com.ixnevan.incomingsessionlib.deviceconfiguration;

import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;

public enum WifiConfigField {
    Unknown(0),
    SSID(RsModuleFeature.MWC_SSID),
    EncryptionType(RsModuleFeature.MWC_ENCRYPTION_TYPE),
    Password(RsModuleFeature.MWC_PASSWORD),
    ID(RsModuleFeature.MWC_IDENTIFIER);

    public static enum WifiEncryption {
        Any(RsModuleFeature.MWC_ANY),
        Open(RsModuleFeature.MWC_OPEN),
        WEP(RsModuleFeature.MWC_WEP),
        WPA_WPA2_PSK(RsModuleFeature.MWC_WPA_WPA2_PSK);

        private final int value;

        /**
         * Copies the feature's code at construction, so getValue needs no further RsModuleFeature
         * lookup.
         */
        private WifiEncryption(RsModuleFeature feature) {
            this.value = feature.getValue();
        }
        
        public final int getValue() {
            return value;
        }
    
        /**
         * Scans the constants in order. A code that matches none returns null, so callers must
         * handle a missing result.
         */
        public static final WifiEncryption fromValue(int value) {
            for(WifiEncryption type : values()) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }
    }
    private final int value;
    
    private WifiConfigField(int value) {
        this.value =value;
    }
    
    private WifiConfigField(RsModuleFeature feature) {
        this.value = feature.getValue();
    }
}
