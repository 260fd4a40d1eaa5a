/*
 * Keeps one shared loader for the BLE peripheral settings resource, parsing its peripheral entries
 * into the inherited map and reading the default.ble property from the same file. getDefaultBLE
 * can replace that default with the category last looked up through getPeripheralEntry, when that
 * entry's connector.type is ble.
 */
package com.norvator.api.tseries.loader;

import java.io.IOException;
import java.io.InputStream;

public class BleSettingLoader extends SettingLoader {
	
	private static final String TAG = "TSeriesAPI";
	private static BleSettingLoader mLoader = null;
	
	private String mDefaultBLE;

	public static BleSettingLoader getInstance() {
		if (mLoader == null) {
			mLoader = new BleSettingLoader();
		}
		return mLoader;
	}

	private BleSettingLoader() {
		InputStream in = getClass().getClassLoader().getResourceAsStream("com/norvator/api/ble_setting.xml");
		loadConfigValueMap(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mDefaultBLE = getValue("com/norvator/api/ble_setting.xml", "default.ble");
	}
	
	public String getDefaultBLE() {
		// Adopts the last looked-up category when it differs and is BLE: default X plus a lookup
		// of Y whose connector.type is "BLE" returns Y now and on later calls. A missing entry or
		// property throws inside the try and keeps the old default.
		if (mDeviceCategory != null && !mDefaultBLE.equals(mDeviceCategory)) {
			try {
				PeripheralEntry pEntry = getPeripheralEntry(mDeviceCategory);
				String type = pEntry.getPropValueString("connector.type");
				if (type.equalsIgnoreCase("ble")) {
					mDefaultBLE = mDeviceCategory;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return mDefaultBLE;
	}
}
