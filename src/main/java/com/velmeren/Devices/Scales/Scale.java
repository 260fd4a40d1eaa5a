/*
 * Base for USB scale drivers. Subclasses parse raw replies and pass status, weight and units to
 * createScaleResponseIntent, which builds a weight-received or an error intent carrying weight,
 * units and motion extras. Repeated error statuses are throttled: a status yields a localized
 * message only when it differs from the last one. That memory clears 5 seconds after it was set,
 * or when a good weight arrives. postIntent broadcasts on the main looper, and the chosen vendor
 * type is persisted through Settings as its integer id.
 */
package com.velmeren.Devices.Scales;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Scale {
    public static final String SCALE_VENDOR_TYPE = "SCALE_VENDOR_TYPE";

    public static final String SCALE_CONNECTED = "SCALE_CONNECTED";
    public static final String SCALE_DISCONNECTED = "SCALE_DISCONNECTED";
    public static final String SCALE_WEIGHT_RECEIVED = "SCALE_WEIGHT_RECEIVED";
    public static final String SCALE_ERROR = "SCALE_ERROR";

    // allows to show connection status errors
    protected static final String STATUS_CONNECTION_ERROR = "CONNECTION FAILED";
    protected static final String STATUS_OVER_CAPACITY = "OVER CAPACITY";
    protected static final String STATUS_UNDER_CAPACITY = "UNDER CAPACITY";
    protected static final String STATUS_CENTER_OF_ZERO = "CENTER OF ZERO";
    protected static final String STATUS_MOTION = "MOTION";

    public static final String SCALE_WEIGHT = "weight";
    public static final String SCALE_UNITS = "units";
    public static final String SCALE_STATUS_MOTION = "motion";
    public static final String SCALE_STATUS_MESSAGE = "statusMessage";

    /**
     * Keeps track continuous errors that we receive from the scale.
     */
    private String mLastErrorStatus = null;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the scale; constructing on a thread without a Looper throws.
     */
    private Handler mErrorHandler = new Handler();

    private static final int ERROR_DELAY = 5000; // 5 sec

    /**
     * Fires ERROR_DELAY after a new status was recorded and forgets it, so the same status can be
     * reported again.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mLastErrorStatus = null;
        }
    };

    public static VendorType getVendorType() {
        // A missing or unknown stored id falls back to Detecto through fromId.
        return VendorType.fromId(Settings.getInt(SCALE_VENDOR_TYPE));
    }

    public static void setVendorType(VendorType vendorType) {
        Settings.putInt(SCALE_VENDOR_TYPE, vendorType.getVendorTypeId());
    }

    protected boolean mIsScaleFeatureEnabled = false;

    public boolean isEnabled() {
        return mIsScaleFeatureEnabled;
    }

    abstract public void requestWeight();

    abstract public boolean isConnected();

    abstract public void close();

    /**
     * Creates {@link Intent} from the scale response.
     * @param statusMessage - scale status message, send an empty string or null if successfully received weight data;
     *                      otherwise the value will be sent with the intent too.
     * @param weightValue - can be null if the scale is unable to read its value
     * @param units - can be null in case of receiving an error
     * @return prepared {@link Intent} to send.
     */
    protected Intent createScaleResponseIntent(String statusMessage, String weightValue, String units) {
        // Null or unparsable weight text stays 0; Double.parseDouble trims surrounding whitespace,
        // so " 1.25" parses as 1.25.
        double weight = 0;

        try {
            weight = weightValue != null ? Double.parseDouble(weightValue) : 0;
        } catch (Exception ignored) {}

        //if the scale reports negative weight we can treat this as the UNDER CAPACITY condition
        if (weight < 0) {
            weight = 0;
            // This overrides the caller's status. For example, weight "-0.40" with MOTION becomes
            // weight 0, UNDER CAPACITY, and the motion extra is false.
            statusMessage = Scale.STATUS_UNDER_CAPACITY;
        }

        Intent intent;
        // A null or empty status is a good reading; clearing the throttle memory lets the next
        // error show immediately.
        if (TextUtils.isEmpty(statusMessage)) {
            resetErrorStatus();
            intent = new Intent(Scale.SCALE_WEIGHT_RECEIVED);
        } else {
            intent = new Intent(Scale.SCALE_ERROR);
            // MOTION and CENTER OF ZERO also pass through here, so they are still recorded as the
            // last status even though their message is dropped below.
            String timedErrorMessage = getTimedErrorMessage(statusMessage);

            // These two never carry a message, but they still use the SCALE_ERROR action.
            if (Scale.STATUS_MOTION.equals(statusMessage)
                    || Scale.STATUS_CENTER_OF_ZERO.equals(statusMessage)) {
                timedErrorMessage = null;
            } else if (timedErrorMessage != null && Scale.STATUS_UNDER_CAPACITY.equals(statusMessage)) {
                timedErrorMessage += "\n" + LocalizationManager.getString(R.string.scale_error_under_capacity);
            }

            intent.putExtra(Scale.SCALE_STATUS_MESSAGE, timedErrorMessage);
        }
        intent.putExtra(Scale.SCALE_STATUS_MOTION, Scale.STATUS_MOTION.equals(statusMessage));
        intent.putExtra(Scale.SCALE_WEIGHT, weight);
        // Units default to "" so the units extra is never null.
        intent.putExtra(Scale.SCALE_UNITS, units != null ? units : "");

        return intent;
    }

    /**
     * Returns a localized message and starts the 5-second timer for a status that differs from the
     * last one; otherwise it returns null. For example, OVER CAPACITY at 0 s yields a message,
     * again at 2 s yields null, and at 6 s, after the timer cleared it, yields a message again.
     */
    protected String getTimedErrorMessage(String incomingStatus) {
        String resultErrorMessage = null;
        if (!TextUtils.isEmpty(incomingStatus) && !incomingStatus.equals(mLastErrorStatus)) {
            // Removing the pending clear before recording the new status keeps an older timer from
            // erasing it early.
            mErrorHandler.removeCallbacks(mTimerRunnable);
            mLastErrorStatus = incomingStatus;
            resultErrorMessage = LocalizationManager.getString(R.string.scale_error_format, incomingStatus);
            mErrorHandler.postDelayed(mTimerRunnable, ERROR_DELAY);
        }

        return resultErrorMessage;
    }

    protected void resetErrorStatus() {
        mErrorHandler.removeCallbacks(mTimerRunnable);
        mLastErrorStatus = null;
    }

    /**
     * A null status leaves any status extra already on the intent in place. The broadcast is
     * queued on the main looper from any calling thread.
     */
    protected void postIntent(final Intent intent, String statusMessage) {
        if (statusMessage != null) {
            intent.putExtra(Scale.SCALE_STATUS_MESSAGE, statusMessage);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * These ids are what gets stored under SCALE_VENDOR_TYPE, so changing one makes saved settings
     * map to a different vendor.
     */
    public enum VendorType {
        Debug(-1), Detecto(0), CAS(1), Brecknell(2), Toledo(3), ToledoLegacy(4), Other(5);

        private int mVendorTypeId;

        VendorType(int typeId) {
            mVendorTypeId = typeId;
        }

        public int getVendorTypeId() {
            return mVendorTypeId;
        }

        @Override
        public String toString() {
            // Only ToledoLegacy gets a spaced display name; all others use the constant name.
            if (this == VendorType.ToledoLegacy) {
                return "Toledo Legacy";
            } else {
                return name();
            }
        }

        /**
         * Scans values in order; null or an id that no constant has yields Detecto.
         */
        public static VendorType fromId(Integer value) {
            for (VendorType vendor : values()) {
                if (value != null && value.equals(vendor.getVendorTypeId())) {
                    return vendor;
                }
            }
            return VendorType.Detecto;
        }

        public static List<VendorType> getAllAvailable() {
            List<VendorType> filteredValues = new ArrayList<>(Arrays.asList(values()));
            // Debug is offered only outside production; the returned list is a new mutable copy.
            if (Settings.isProduction()) {
                filteredValues.remove(Debug);
            }

            return filteredValues;
        }
    }

    protected void logMessage(String message) {
        // Prefixes the runtime subclass name, for example "CasScale > ...", so logs written by
        // shared base-class code show which driver wrote them.
        LogManager.log("%s > %s", getClass().getSimpleName(), message);
    }
}
