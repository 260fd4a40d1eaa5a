/*
 * Holds one Wi-Fi network's id, SSID, encryption type and optional password as final fields, as
 * exchanged with WifiConfigHelper. Equality and hashing use the id, SSID and encryption but leave
 * the password out. As a result, an entry read from the device, which carries no password, equals
 * one built with a password for the same network.
 */
package com.ixnevan.incomingsessionlib.deviceconfiguration;

public class WifiConfigEntry {
    private final int networkId;
    private final String ssid;
    private final WifiConfigField.WifiEncryption encryption;
    private final String password;
    
    public WifiConfigEntry(int networkId, String ssid, WifiConfigField.WifiEncryption encryption) {
        // Used for entries read from the device, so the password is null.
        this(networkId, ssid, encryption, null);
    }
    
    public WifiConfigEntry(int networkId, String ssid, WifiConfigField.WifiEncryption encryption, String password) {
        this.networkId = networkId;
        this.ssid = ssid;
        this.encryption = encryption;
        this.password = password;
    }

    public final int getNetworkId() {
        return networkId;
    }

    public final String getSsid() {
        return ssid;
    }

    public final WifiConfigField.WifiEncryption getEncryption() {
        return encryption;
    }

    public final String getPassword() {
        return password;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj == this) {
            return true;
        }

        if(obj instanceof WifiConfigEntry) {
            WifiConfigEntry rhs = (WifiConfigEntry) obj;

            if(networkId != rhs.networkId)
            {
                return false;
            }
            
            // Two null SSIDs count as equal. The next check compares a non-null SSID against
            // either value.
            if(ssid == null && rhs.ssid != null)
            {
                return false;
            }

            if(ssid != null && !ssid.equals(rhs.ssid))
            {
                return false;
            }
            
            // Enum constants compare by identity, so == suffices and also treats two null
            // encryptions as equal.
            if(encryption != rhs.encryption)
            {
                return false;
            }
            
            return true;
        }

        return false;
    }
    
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal entries hash alike. For
        // example, network id 3 starts the chain at (17 + 3) * 31 = 620 before the SSID hash is
        // added.
        return (((17 + networkId) * 31 + ssid.hashCode()) * 31 + encryption.hashCode());
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(64);
        
        builder.append("(id=").append(networkId);
        builder.append(", ssid=").append(ssid);
        builder.append(", encryption=").append(encryption);
        // A null password prints as two single quotes rather than the word null.
        builder.append(", pwd=").append(password != null ? password : "''");
        builder.append(')');
        
        return builder.toString();
    }
}
