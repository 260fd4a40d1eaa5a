/*
 * Holds the fixed peripheral settings resource: its peripheral entries go into the inherited map,
 * and its default.scanner and default.printer properties become the starting defaults.
 * getDefaultScanner can switch the scanner default to the category last looked up through
 * getPeripheralEntry, while the printer default stays as read. findUsbPrinter maps a USB vendor
 * and product id pair back to a category.
 */
package com.norvator.api.tseries.loader;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class GeneralSettingLoader extends SettingLoader {
	
	private static final String TAG = "TSeriesAPI" + "-" + GeneralSettingLoader.class.getSimpleName();
	
	private static GeneralSettingLoader mLoader = null;
	
	private String mDefaultScanner; //contains after select device
	private String mDefaultPrinter;

	public static GeneralSettingLoader getInstance() {
		if (mLoader == null) {
			mLoader = new GeneralSettingLoader();
		}
		return mLoader;
	}

	private GeneralSettingLoader() {
		InputStream in = getClass().getClassLoader().getResourceAsStream("com/norvator/api/fixed_setting.xml");
		loadConfigValueMap(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		mDefaultScanner = getValue("com/norvator/api/fixed_setting.xml", "default.scanner");
		mDefaultPrinter = getValue("com/norvator/api/fixed_setting.xml", "default.printer");
	}
	
	/**
	 * When the last looked-up category is a scanner, it becomes the default for this call and
	 * later ones. If nothing has been looked up yet, the null lookup throws inside the try and the
	 * stored default is returned unchanged.
	 */
	public String getDefaultScanner() {
		if (mDefaultScanner.equals(mDeviceCategory)) {
			return mDefaultScanner;
		}
		
		try {
			PeripheralEntry pEntry = getPeripheralEntry(mDeviceCategory);
			String type = pEntry.getPropValueString("device.type");
			if (type.equalsIgnoreCase("scanner")) {
				mDefaultScanner = mDeviceCategory;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mDefaultScanner;
	}
	
	public String getDefaultPrinter() {
		
		return mDefaultPrinter;
	}
	
	/**
	 * Reads the map directly rather than through getPeripheralEntry, so the last looked-up
	 * category does not change. It matches on vid and pid alone, without checking device.type. A
	 * missing or non-numeric id reads as -1, so asking for -1 and -1 matches an entry that has
	 * neither id.
	 */
	public String findUsbPrinter(int vid, int pid) {
		
		Set<String> keys = getAllDeviceCategory();
		
		try {
			for(String key : keys) {
				PeripheralEntry pEntry = mPeripheralEntrys.get(key);
				int v = pEntry.getPropValueInt("vid");
				int p = pEntry.getPropValueInt("pid");
				if (vid == v && pid == p) {
					return pEntry.mDeviceCategory;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		
		return null;
	}
	
}
