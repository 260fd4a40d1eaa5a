/*
 * Drives the customer-facing display, barcode reader and magnetic stripe reader of an Elo terminal
 * through a platform-specific API adapter, behind the CfdManager interface. The constructor probes
 * the device inventory and leaves the adapter null on unsupported or old platforms, which makes
 * every later method return false or do nothing. initialize and disconnect toggle a shared
 * initialized flag and set up or release each peripheral present, while the write and clear
 * methods push display text. Most hardware calls are posted with AsyncTask.execute, which runs
 * them one at a time, in posting order, off the caller's thread.
 */
package com.velmeren.Devices.JalmeTro;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.brivetor.device.DeviceManager;
import com.brivetor.device.enums.BcrEnableControl;
import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.inventory.CfdSupported;
import com.brivetor.device.inventory.Inventory;
import com.velmeren.Devices.CfdManager;
import com.velmeren.Devices.JalmeTro.apiadapter.ApiAdapter;
import com.velmeren.Devices.JalmeTro.apiadapter.ApiAdapterFactory;
import com.velmeren.Devices.JalmeTro.apiadapter.MsrAdapter;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LogManager;

public class EloDeviceManager extends CfdManager {

    /**
     * Describes which peripherals the terminal has; it is queried again in each method rather than
     * cached.
     */
    private Inventory mEloInventory;
    /**
     * Stays null when the platform is unsupported, and isDeviceSupported then blocks all hardware
     * access.
     */
    private ApiAdapter mEloApiAdapter;
    /**
     * Guards against repeated initialize and disconnect calls; it is read and written only on the
     * calling thread.
     */
    private boolean mIsInitialized = false;

    // Barcode reader command sent before switching the reader to keyboard mode
    private static final String ELO_BARCODE_COMMAND_IDLE_ILLUMINATION_OFF = "PWRIDL0";
    /**
     * Character width of each display line, reported to the base class through getLineLength.
     */
    private static final int ELO_CFD_DEVICE_LINE_LENGTH = 16;

    public EloDeviceManager(final Context context) {
        mEloInventory = DeviceManager.getInventory(context);

        // Returning here leaves the adapter null, so the manager acts as unsupported.
        if(!mEloInventory.isEloSdkSupported()) {
            LogManager.log("Elo > Not an Elo platform");
            return;
        }
        final EloPlatform platform = DeviceManager.getPlatformInfo().eloPlatform;
        if(platform == EloPlatform.PAYPOINT_1 || platform == EloPlatform.I_SERIES_1) {
            final String reason = String.format("Elo > Old Elo platform, not supported: %s", platform.name());
            LogManager.log(reason);
            // Outside production the reason is also shown as an error toast.
            if (!Settings.isProduction()) {
                ICAlertDialog.toastError(reason);
            }
            return;
        }
        // The factory may find no adapter for this inventory, in which case the manager stays
        // unsupported.
        mEloApiAdapter = ApiAdapterFactory.getInstance(context).getApiAdapter(mEloInventory);
        if(mEloApiAdapter == null) {
            final String reason = String.format("Elo > Cannot find adapter for this Elo platform: %s", platform.name());
            LogManager.log(reason);
            if (!Settings.isProduction()) {
                ICAlertDialog.toastError(reason);
            }
        }
    }

    private boolean isDeviceSupported() {
        return mEloInventory != null && mEloInventory.isEloSdkSupported() && mEloApiAdapter != null;
    }

    // CfdManager implementation

    @Override
    protected int getLineLength() {
        return ELO_CFD_DEVICE_LINE_LENGTH;
    }

    @Override
    protected boolean isConnected() {
        // A supported terminal without a display counts as not connected, so the write and clear
        // methods do nothing.
        return isDeviceSupported() && mEloInventory.hasCfd();
    }

    @Override
    public boolean initialize() {
        if(!isDeviceSupported()) {
            return false;
        }
        if(mIsInitialized) {
            return true;
        }

        // The flag is set before the posted tasks run, so a second call returns true at once even
        // while the first setup is still in progress.
        mIsInitialized = true;

        if(mEloInventory.hasCfd()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mEloApiAdapter.cfdClear();
                }
            });
        }

        if(mEloInventory.hasBarCodeReader()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The reader is configured only when the API has full enable control and the
                    // reader supports VCom mode; otherwise it is left as it is.
                    if(mEloInventory.barCodeReaderEnableControl() == BcrEnableControl.FULL &&
                        mEloInventory.barCodeReaderSupportsVComMode())
                    {
                        mEloApiAdapter.setBarCodeReaderCallback(null);
                        mEloApiAdapter.setBarCodeReaderEnabled(true);
                        if(!mEloApiAdapter.isBarCodeReaderKbdMode()) {
                            // Configure the reader a second after enabling it
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mEloApiAdapter.sendCommand(ELO_BARCODE_COMMAND_IDLE_ILLUMINATION_OFF.getBytes());
                                    mEloApiAdapter.setBarCodeReaderTriggerMode(TriggerMode.AUTO);
                                    mEloApiAdapter.setBarCodeReaderKbdMode();
                                }
                            }, 1000);
                        }
                    }
                }
            });
        }

        if(mEloInventory.hasMsr()) {
            // When the reader connects and is not in keyboard mode, it is switched to keyboard
            // mode and restarted; a state that is neither keyboard nor HID is only logged before
            // switching.
            final MsrAdapter.MsrCallback msrCallback = new MsrAdapter.MsrCallback() {
                @Override
                public void onDeviceConnected() {
                    if(!mEloApiAdapter.isMsrInKbMode()) {
                        if(!mEloApiAdapter.isMsrInHidMode()) {
                            LogManager.log("Elo > MSR is in unknown state.");
                        }
                        // Switch the MSR to keyboard mode, without a data callback
                        mEloApiAdapter.setMsrKbMode();
                        // Force SDK restart MSR
                        mEloApiAdapter.stopMSR();
                        // The restart passes a null callback, so this callback is not handed to
                        // the restarted reader.
                        mEloApiAdapter.startMSR(null);
                    }
                }

                @Override
                public void onDeviceDisconnected() {
                }

                @Override
                public void onCardSwipe(String data) {
                    LogManager.log("Elo > MSR Swipe detected.");
                }
            };
            // Starting the reader with this callback lets onDeviceConnected perform the mode
            // switch.
            mEloApiAdapter.startMSR(msrCallback);
        }

        return true;
    }

    @Override
    protected boolean disconnect() {
        // Returns false when not initialized; clearing the flag lets a later initialize configure
        // everything again.
        if(!isDeviceSupported() || !mIsInitialized) {
            return false;
        }
        mIsInitialized = false;

        if(mEloInventory.hasCfd()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mEloApiAdapter.cfdClear();
                    //Turn off backlight.
                    mEloApiAdapter.cfdSetBacklight(false);
                }
            });
        }

        // The reader is disabled only if it is enabled and not in keyboard mode, so a reader
        // switched to keyboard mode during initialize stays enabled.
        if(mEloInventory.hasBarCodeReader()
                && mEloApiAdapter.isBarCodeReaderEnabled()
                && !mEloApiAdapter.isBarCodeReaderKbdMode())
        {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    //Disable the barcode reader only when it is fully controlled through the API.
                    if(mEloInventory.barCodeReaderEnableControl() == BcrEnableControl.FULL
                            && mEloInventory.barCodeReaderSupportsVComMode()) {
                        mEloApiAdapter.setBarCodeReaderCallback(null);
                        mEloApiAdapter.setBarCodeReaderEnabled(false);
                    }
                }
            });
        }

        if(mEloInventory.hasMsr()) {
            // stopMSR runs directly on the caller's thread, unlike the display and barcode work.
            mEloApiAdapter.stopMSR();
        }

        return true;
    }

    @Override
    protected void writeToUpperLine(final String text) {
        if(!isConnected()) {
            return;
        }

        LogManager.log(String.format("Elo > Writing to the upper line: %s", text));
        // This task clears the whole display first, so the upper line must be written before the
        // lower line; the serial executor keeps that order when both calls are made in it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mEloApiAdapter.cfdClear();
                //Turn on backlight.
                mEloApiAdapter.cfdSetBacklight(true);
                mEloApiAdapter.cfdSetLine(1, text);
            }

        });
    }

    @Override
    protected void writeToLowerLine(final String text) {
        if(!isConnected()) {
            return;
        }

        LogManager.log(String.format("Elo > Writing to the lower line: %s", text));

        // The lower line is written only on two-line displays.
        if(mEloInventory.getCfdDeviceType() == CfdSupported.TWO_LINE) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    mEloApiAdapter.cfdSetLine(2, text);
                }
            });
        }
    }

    @Override
    public void clear() {
        if(!isConnected()) {
            return;
        }

        LogManager.log("Elo > Clearing the display");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                mEloApiAdapter.cfdClear();
            }
        });
        // The base clear runs right after posting, before the posted hardware clear has
        // necessarily run.
        super.clear();
    }

}
