/*
 * Finds COM-connected scanner and printer categories in a peripheral settings file chosen at run
 * time. loadFile must run first because it fills the inherited category map; until then getScanner
 * and getPrinter scan an empty set and return null. Both searches go through getPeripheralEntry,
 * so they leave the inherited last-looked-up category at the last entry they examined.
 */
package com.norvator.api.tseries.loader;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ComPortSettingLoader extends SettingLoader {
	
	private static final String TAG = "TSeriesAPI" + "-" + ComPortSettingLoader.class.getSimpleName();
	private static ComPortSettingLoader mLoader = null;

	
	public static ComPortSettingLoader getInstance() {
		if (mLoader == null) {
			mLoader = new ComPortSettingLoader();
		}
		return mLoader;
	}

	private ComPortSettingLoader() {
	}
	
	/**
	 * Looks in the app's assets first and falls back to the classpath only when the asset is
	 * absent. Other I/O errors from open propagate, and a name found in neither place throws.
	 */
	public void loadFile(Context context, String fileName) throws Exception {
		
		InputStream in = null;
		try {
			 in = context.getAssets().open(fileName);
		} catch  (FileNotFoundException e) {
			in = getClass().getClassLoader().getResourceAsStream(fileName);
			if (in == null) {
				throw new Exception(fileName + " file not found");
			}
		}
		
		
		if (in != null ) {
			loadConfigValueMap(in);
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the first category, in case-insensitive sorted order, whose device.type is scanner
	 * and connector.type is com, both compared ignoring case. An entry missing either property
	 * throws inside the loop, which logs the error and ends the search with null.
	 */
	public String getScanner() {
		
		for(String tmp : getAllDeviceCategory()) {
			try {
				PeripheralEntry pEntry = getPeripheralEntry(tmp);
				String type = pEntry.getPropValueString("device.type");
				if (type.equalsIgnoreCase("scanner")) {
					type = pEntry.getPropValueString("connector.type");
					if (type.equalsIgnoreCase("com")) {
						return tmp;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Same search as getScanner, matching device.type printer instead.
	 */
	public String getPrinter() {
		
		for(String tmp : getAllDeviceCategory()) {
			try {
				PeripheralEntry pEntry = getPeripheralEntry(tmp);
				String type = pEntry.getPropValueString("device.type");
				if (type.equalsIgnoreCase("printer")) {
					type = pEntry.getPropValueString("connector.type");
					if (type.equalsIgnoreCase("com")) {
						return tmp;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				return null;
			}
		}
		return null;
	}
}
