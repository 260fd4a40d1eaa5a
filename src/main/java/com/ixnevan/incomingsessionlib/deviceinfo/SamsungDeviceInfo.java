/*
 * Reports the same facts as DefaultDeviceInfo except the serial number. That value is read from
 * the ril.serialnumber system property through reflection, with Build.SERIAL as the fallback.
 */
package com.ixnevan.incomingsessionlib.deviceinfo;

import android.os.Build;

import java.lang.reflect.Method;

class SamsungDeviceInfo extends DefaultDeviceInfo {
    @Override
    protected DeviceInfoItem createSerialNumberItem() {
        return new DeviceInfoItem(DeviceInfoKey.SerialNumber, readSerialNumber(Build.SERIAL));
    }

    private String readSerialNumber(String buildDefault) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getMethod("get", new Class<?>[] { String.class, String.class });
            // The first invoke argument is ignored because get is static. The second argument is
            // the default returned when the property is unset.
            String readHwNumber = (String) method.invoke(systemProperties, new Object[] { "ril.serialnumber", buildDefault });
            
            // An all-zero value is treated as fake, so the build default is returned then.
            return "00000000000".equals(readHwNumber) ? buildDefault : readHwNumber;
        } catch (Exception e) {
            // Any reflection failure, such as the hidden class or method being unavailable, falls
            // back to Build.SERIAL.
            return buildDefault;
        }
    }
}
