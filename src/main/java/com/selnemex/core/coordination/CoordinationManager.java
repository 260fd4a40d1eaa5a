/*
 * Declares the device-coordination API: accessors for the Context and the IOtherSetting,
 * ICoordinationKeyEvent and IDate controllers, power and boot actions, APK install and removal,
 * launcher and system-bar control, USB permission exemptions, login modes and passwords, and the
 * hideSystemBtPairingDlg flag. Every constructor and method here throws RuntimeException with the
 * message "Stub!", so no call returns a value or has any effect. The class keeps no state and
 * imposes no call order.
 */
package com.selnemex.core.coordination;

import android.content.Context;

import com.selnemex.core.intf.coord.ICoordinationKeyEvent;
import com.selnemex.core.intf.coord.IDate;
import com.selnemex.core.intf.coord.IOtherSetting;

public class CoordinationManager {
	/**
	 * Values for the login-mode getters and setters below; those take a plain int, so nothing here
	 * limits a mode to these two.
	 */
	public final static int LOGIN_MODE_ADMIN = 0;
	public final static int LOGIN_MODE_USER = 1;
	
	/**
	 * Package-private, so code outside com.selnemex.core.coordination cannot construct it
	 * directly.
	 */
	CoordinationManager() {
		throw new RuntimeException("Stub!");
	}
	
	public Context getContext() {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * The three controller accessors return the intf.coord interfaces: IOtherSetting for the adb
	 * switch, ICoordinationKeyEvent for key listeners and IDate for setting the time.
	 */
	public IOtherSetting getCoordOtherSettingsImpl() {
		throw new RuntimeException("Stub!");
	}

	public ICoordinationKeyEvent getCoordKeyEventImpl() {
		throw new RuntimeException("Stub!");
	}

	public IDate getDateCtrlImpl() {
		throw new RuntimeException("Stub!");
	}

	public void clearCacheData() {
		throw new RuntimeException("Stub!");
	}
	
	public void cleanBoot() {
		throw new RuntimeException("Stub!");
	}
	
	public void reboot() {
		throw new RuntimeException("Stub!");
	}
	
	public void shutdown() {
		throw new RuntimeException("Stub!");
	}
	
	public boolean installApk(String path) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean removeApk(String pkName) {
		throw new RuntimeException("Stub!");
	}
	
	public void switchLauncher(String pkName) {
		throw new RuntimeException("Stub!");
	}
	
	public void showNaviBar(boolean show, boolean immediately) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isShowNaviBar() {
		throw new RuntimeException("Stub!");
	}
	
	public void showStatusBar(boolean show, boolean immediately) {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isShowStatusBar() {
		throw new RuntimeException("Stub!");
	}
	
	public void remountRO() {
		throw new RuntimeException("Stub!");
	}
	
    public boolean screenShot() {
        throw new RuntimeException("Stub!");
    }
    
    public void addUsbDeviceIgnorePermission(int vid, int pid) {
        throw new RuntimeException("Stub!");
    }
    
    public boolean isUsbDeviceIgnorePermission(int vid, int pid) {
        throw new RuntimeException("Stub!");
    }
    
    /**
     * Hidden packages are set per page index here, while hideLauncherPackage and
     * showLauncherPackage take package names with no page.
     */
    public void setLauncherHidePackage(int pageIndex, String[] pkNames,
            boolean hide) {
        throw new RuntimeException("Stub!");
    }
    
    public String[] getLauncherHidePackage(int pageIndex) {
        throw new RuntimeException("Stub!");
    }
    
    public boolean isLauncherPackageHide(int pageIndex, String pkName) {
        throw new RuntimeException("Stub!");
    }
    
    public void hideLauncherPackage(String[] pkNames) {
        throw new RuntimeException("Stub!");
    }
    
    public void showLauncherPackage(String[] pkNames) {
        throw new RuntimeException("Stub!");
    }
    
    public void setAutoExecutePackage(int index, String pkName, String actName) {
        throw new RuntimeException("Stub!");
    }
    
    public int getCurrentLoginMode() {
        throw new RuntimeException("Stub!");
    }
    
    public void setCurrentLoginMode(int mode) {
        throw new RuntimeException("Stub!");
    }
    
    public int getDefaultLoginMode() {
        throw new RuntimeException("Stub!");
    }
    
    public void setDefaultLoginMode(int mode) {
        throw new RuntimeException("Stub!");
    }
    
    /**
     * The password check and the password update each report their outcome as a boolean rather
     * than by throwing.
     */
    public boolean checkLoginPassword(String password) {
        throw new RuntimeException("Stub!");
    }
    
    public boolean setLoginPassword(String password) {
        throw new RuntimeException("Stub!");
    }
    
    public void hideSystemBtPairingDlg(boolean hide) {
        throw new RuntimeException("Stub!");
    }
    
    public boolean isHideSystemBtPairingDlg() {
        throw new RuntimeException("Stub!");
    }
}
