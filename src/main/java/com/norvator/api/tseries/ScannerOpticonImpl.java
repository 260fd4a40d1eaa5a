/*
 * Drives a scanner over a peripheral link: settings are sent as short ESC-framed text commands,
 * and received port data is passed on to external handlers. init registers an internal listener
 * with the peripheral, which reaches the shared PosRWCallbackIntMgr, and each port data event is
 * then sent to every handler added here. release removes that listener, and both do nothing when
 * no comm link is set.
 */
package com.norvator.api.tseries;

import android.util.Log;

import com.norvator.api.tseries.base.PeripheralImplBase;
import com.norvator.api.tseries.intf.IScanner;
import com.norvator.api.tseries.loader.SDKInfoSettingLoader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import static com.norvator.api.tseries.PosTypeDefinition.*;

public class ScannerOpticonImpl extends PeripheralImplBase implements IScanner {
    private static final String TAG = "TSeriesAPI" + "-" + ScannerOpticonImpl.class.getSimpleName();

    ArrayList<OnScannerDataReceivedHandler> mExtHandlers = new ArrayList<OnScannerDataReceivedHandler>();

    /**
     * Forwards the data unchanged, with the port id and size as received, to handlers in the order
     * they were added.
     */
    PosRWCallbackInt mInternalListener = new PosRWCallbackInt() {
        @Override
        public void onPortDataReceived(int portid, byte[] data, int size) {
            for(OnScannerDataReceivedHandler handler : mExtHandlers) {
                handler.onScannerDataReceived(portid, data, size);
            }
        }
    };

    public void init() {
        if(mPeripheralComm == null) return;

        mInternalListener.setPortId(mPeripheralComm.getPortId());
        mPeripheralComm.addListener(mInternalListener);
    }

    public void release() {
        if(mPeripheralComm == null) return;

        mPeripheralComm.removeListener(mInternalListener);
    }

    public void setReadMode(int mode) {
        if(SDKInfoSettingLoader.getInstance().isDebug()) Log.d(TAG, "setReadMode readMode:" + mode);

        // The whole 10-byte array is written, so the framed command is followed by zero padding:
        // MULTIPLE sends 1B 53 31 0D and then six zero bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(10);
        String strSymbol = "S0"; // single
        // Values other than MULTIPLE and CONTINUOUS keep the default S0.
        if(mode == SCANNER_READMODE_SINGLE)
            strSymbol = "S0";
        else if(mode == SCANNER_READMODE_MULTIPLE)
            strSymbol = "S1";
        else if(mode == SCANNER_READMODE_CONTINUOUS)
            strSymbol = "S2";
        // command framed as ESC <symbol> CR
        byteBuffer.put((byte) 0x1b);
        byteBuffer.put(strSymbol.getBytes());
        byteBuffer.put((byte) 0x0D);
        write(byteBuffer.array());
    }

    public void setAutoTriggerMode(int mode) {
        if(SDKInfoSettingLoader.getInstance().isDebug()) Log.d(TAG, "setAutoTriggerMode triggerMode:" + mode);

        ByteBuffer byteBuffer = ByteBuffer.allocate(10);
        String strSymbol = "";

        // Any value other than ENABLE selects S8.
        if (mode == SCANNER_AUTO_TRIGGER_ENABLE) {
            strSymbol = "S7";
        } else {
            strSymbol = "S8";
        }

        byteBuffer.put((byte) 0x1b);
        byteBuffer.put(strSymbol.getBytes());
        byteBuffer.put((byte) 0x0D);
        write(byteBuffer.array());
    }

    public void setLightMode(int mode) {
        if(SDKInfoSettingLoader.getInstance().isDebug()) Log.d(TAG, "setLightMode lightMode:" + mode);

        ByteBuffer byteBuffer = ByteBuffer.allocate(10);
        String strSymbol = "";

        // Any value other than SCANNER_LIGHT_ENABLE sends the disable symbol.
        if (mode == SCANNER_LIGHT_ENABLE) {
            strSymbol = "[D39";
        } else {
            strSymbol = "[D3A";
        }
        byteBuffer.put((byte) 0x1b);
        byteBuffer.put(strSymbol.getBytes());
        byteBuffer.put((byte) 0x0D);
        write(byteBuffer.array());
    }

    public void setBuzzerMode(int loudness, int duration) {
        if(SDKInfoSettingLoader.getInstance().isDebug()) Log.d(TAG, "setBuzzerMode loudnessMode:" + loudness + ", durationMode:" + duration);

        ByteBuffer byteBuffer = ByteBuffer.allocate(10);
        String strSymbol = "";

        // Loudness and duration symbols are joined: NORMAL with SHORT gives T2W7, framed as six
        // bytes inside the 10-byte buffer; an unmatched value adds nothing, and if both are
        // unmatched only ESC and CR are sent.
        if (loudness == SCANNER_BUZZER_LOUDNESS_NORMAL) {
            strSymbol = "T2";
        } else if (loudness == SCANNER_BUZZER_LOUDNESS_MINIMUM) {
            strSymbol = "T3";
        } else if (loudness == SCANNER_BUZZER_LOUDNESS_MAXIMUM) {
            strSymbol = "T0";
        } else if (loudness == SCANNER_BUZZER_DISABLE) {
            strSymbol = "W0";
        }

        if (duration == SCANNER_BUZZER_DURATION_NORMAL) {
            strSymbol += "W5";
        } else if (duration == SCANNER_BUZZER_DURATION_SHORT) {
            strSymbol += "W7";
        } else if (duration == SCANNER_BUZZER_DURATION_LONG) {
            strSymbol += "W6";
        }

        byteBuffer.put((byte) 0x1b);
        byteBuffer.put(strSymbol.getBytes());
        byteBuffer.put((byte) 0x0D);

        write(byteBuffer.array());
    }

    /**
     * Removing first keeps a handler from being listed twice; adding it again moves it to the end.
     */
    public void addScannerDataReceivedHandler(OnScannerDataReceivedHandler handler) {
        mExtHandlers.remove(handler);
        mExtHandlers.add(handler);
    }

    public void removeScannerDataReceivedHandler(OnScannerDataReceivedHandler handler) {
        mExtHandlers.remove(handler);
    }

    /**
     * Returns silently without a comm link, and write errors are printed rather than thrown, so
     * callers get no sign of failure.
     */
    private void write(byte[] data)
    {
        if(mPeripheralComm == null) return;

        try {
            mPeripheralComm.getConnector().write(data, 0, data.length);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
