/*
 * Reads the SDK version and debug flag from the sdkinfo.xml properties resource on the classpath,
 * through one shared instance. The version is re-read on every call, while the debug flag is read
 * once and cached; openDebug can force it on before or after that read.
 */
package com.norvator.api.tseries.loader;

import java.io.InputStream;
import java.util.Properties;

public class SDKInfoSettingLoader {
	
	private static SDKInfoSettingLoader mLoader = null;
	private int mDebug = -1; /* 0 : Release mode, not need to print log; 1 : Print log */

	public static SDKInfoSettingLoader getInstance() {
		if (mLoader == null) {
			mLoader = new SDKInfoSettingLoader();
		}
		return mLoader;
	}

	private SDKInfoSettingLoader() {
	}
	
	/**
	 * Returns sdk.version, or null if the key is absent, or the empty string when the resource
	 * cannot be read or parsed.
	 */
	public String getPOSSDKVersion() {
		
		Properties props = new Properties();
		InputStream in = getClass().getClassLoader().getResourceAsStream("com/norvator/api/sdkinfo.xml");
		try {
			props.loadFromXML(in);
			return props.getProperty("sdk.version");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * -1 means not yet read. A failed read or a non-numeric value leaves it at -1, so the file is
	 * tried again on the next call and the result is false meanwhile. Any value above 0 counts as
	 * debug.
	 */
	public boolean isDebug() {
		if (mDebug == -1) {
			Properties props = new Properties();
			InputStream in = getClass().getClassLoader().getResourceAsStream("com/norvator/api/sdkinfo.xml");
			try {
				props.loadFromXML(in);
				String version = props.getProperty("sdk.debug");
				mDebug = Integer.parseInt(version);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return (mDebug > 0 ? true : false);
	}
	
	/**
	 * Only switches debugging on; false leaves the current state as it is, including a cached 1.
	 */
	public void openDebug(boolean open) {
		if (open) {
			mDebug = 1;
		}
	}
}
