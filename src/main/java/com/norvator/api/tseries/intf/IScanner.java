/*
 * Declares a barcode scanner interface: callers register handlers that receive the scanned bytes
 * with a count and an id, and set buzzer, read, trigger and light modes using the integer codes
 * defined here.
 */
package com.norvator.api.tseries.intf;

public interface IScanner {
	public interface OnScannerDataReceivedHandler
	{
	    void onScannerDataReceived(int inCnt, byte[] inBuf, int id);
	}
	public void addScannerDataReceivedHandler(OnScannerDataReceivedHandler handler);
	public void removeScannerDataReceivedHandler(OnScannerDataReceivedHandler handler);
	
	
    /**
     * The buzzer codes overlap: 0 means both disable and normal duration, and 1 means both normal
     * loudness and short duration, so only the argument position tells which one a value stands
     * for.
     */
    public final static int BUZZER_DISABLE 					= 0x0;
    public final static int BUZZER_DURATION_NORMAL 			= 0x0;
    public final static int BUZZER_LOUDNESS_NORMAL 			= 0x1;
    public final static int BUZZER_DURATION_SHORT	        = 0x1;
    public final static int BUZZER_LOUDNESS_MINIMUM         = 0x2;
    public final static int BUZZER_DURATION_LONG	        = 0x2;
    public final static int BUZZER_LOUDNESS_MAXIMUM         = 0x3;
    /**
     * The read, light and trigger modes start at 1, so 0 is not a defined value in those groups.
     */
    public final static int READMODE_SINGLE                 = 0x1;
    public final static int READMODE_MULTIPLE               = 0x2;
    public final static int READMODE_CONTINUOUS             = 0x3;
    public final static int LIGHT_ENABLE            		= 0x1;
    public final static int LIGHT_DISABLE           		= 0x2;
    public final static int AUTO_TRIGGER_ENABLE 			= 0x1;
    public final static int AUTO_TRIGGER_DISABLE       		= 0x2;
    
    public void init();
    public void release();
    public void setBuzzerMode(int buzzerMode, int duration);
    public void setReadMode(int mode);
    public void setAutoTriggerMode(int mode);
    public void setLightMode(int lightMode);
}
