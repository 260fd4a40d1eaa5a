/*
 * A form field for an order item's quantity that switches between count, volume and weight entry.
 * For weight units it polls the default scale and fills itself from scale broadcasts.
 * setValue(value, tare, units) sets the units and tare, adds the tare back so the field shows the
 * gross value, and starts scale monitoring when the value is zero. While monitoring runs, a
 * handler asks for a weight every 500 ms and a broadcast receiver writes each reading into the
 * field, recording the scale's units and whether the reading was stable. validateValue rejects
 * weights that are zero, still moving, not above the tare, or in units that differ from the
 * scale's. When a price field and a fixed subtotal are linked, each new quantity sets that field's
 * price to subtotal divided by quantity.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;

public class QuantityFormItem extends StepperNumberInputFromItem {

    /**
     * The receiver calls this only while monitoring is on, and only for a stable reading whose
     * weight is above zero.
     */
    public interface WeightUpdatesEventListener {
        void onStableWeightReceived(QuantityFormItem formItem, double weight);
    }

    /**
     * mUnits holds the product's units and defaults to EA. mScaleUnits holds the units from the
     * scale or from a stored weight; null means the value was typed by hand.
     */
    private DBProductService.UnitsOfMeasure mUnits, mScaleUnits;
    private WeakReference<PriceFormItem> mPriceFormItemReference;
    /**
     * mPredefinedSubtotal fixes the line total so that the quantity drives the price. mTareWeight
     * is kept rounded and is subtracted by getValue(Double).
     */
    private Double mPredefinedSubtotal, mTareWeight;
    /**
     * Gates whether received readings are written into the field. mStableWeightReceived reflects
     * only the latest broadcast.
     */
    private boolean mMonitoringScaleEvents = false;
    private boolean mStableWeightReceived = false;
    private WeightUpdatesEventListener mWeightUpdatesListener;
    /**
     * Tracks whether mScaleDataReceivedListener is registered, so observeBroadcasts never
     * registers or unregisters it twice.
     */
    private boolean mIsObservingBroadcasts = false;
    private Handler mScaleRequestHandler = new Handler();
    /**
     * Each run requests a weight and reposts itself after 500 ms, so it loops until
     * monitorScaleEvents removes the callback. If the scale is missing or disabled, it logs and
     * stops rescheduling.
     */
    private Runnable mScaleRequestTimerRunnable = new Runnable() {
        @Override
        public void run() {
            Scale scale = DeviceManager.getDefaultScale();
            if (scale != null && scale.isEnabled()) {
                LogManager.log("Scale > Requesting weight from %s...", scale);
                scale.requestWeight();
                mScaleRequestHandler.postDelayed(mScaleRequestTimerRunnable, 500);
            } else {
                LogManager.log("Scale > Weight request failed, scale not enabled: %s", scale);
            }
        }
    };

    protected View mTareContainer;
    private TextView mTareValueTextView;

    public QuantityFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        // Runs before the base initialization, so units, tare and monitoring flags already hold
        // their defaults when the base setup runs.
        invalidateSettings();
        super.instanceInitialize(attrs);

        mTareContainer = findViewById(R.id.tareContainer);
        mTareValueTextView = (TextView)findViewById(R.id.tareValueTextView);
    }

    @Override
    public void onClick(View v) {
        // A weight above zero that came from an enabled, connected scale is locked, so the click
        // is swallowed. A zero value or no live scale lets the click fall through.
        if (mUnits.isWeight()
                && getValue() > 0) {
            // ignore clicks while the weight comes from a connected scale
            Scale scale = DeviceManager.getDefaultScale();
            if (scale != null && scale.isEnabled() && scale.isConnected() && mScaleUnits != null) {
                // returning here prevents the default handler from running
                return;
            }
        }
        super.onClick(v);
    }

    @Override
    protected int getLayoutResourceId() {
        return ICDevice.isTablet() ? R.layout.form_item_quantity : R.layout.form_item_quantity_compact;
    }

    /**
     * Returns the field to a plain EA count with no scale units, tare or price link, marks
     * monitoring off and unregisters the scale receiver.
     */
    public void invalidateSettings() {
        mUnits = DBProductService.UnitsOfMeasure.EA;
        mScaleUnits = null;
        mStableWeightReceived = false;
        mMonitoringScaleEvents = false;
        observeBroadcasts(false);
        mPriceFormItemReference = null;
        mPredefinedSubtotal = null;
        mTareWeight = null;
    }

    public void setPriceFormItem(WeakReference<PriceFormItem> priceFormItem, Double predefinedSubtotal) {
        mPriceFormItemReference = priceFormItem;
        mPredefinedSubtotal = predefinedSubtotal;
    }

    /**
     * Weight values use the scale formatter's precision. Every other unit uses
     * Money.roundDecimalQuantity.
     */
    private double roundValue(double number) {
        if (mUnits != null && mUnits.isWeight()) {
            return Settings.getScaleDecimalFormatter().round(number);
        } else {
            return Money.roundDecimalQuantity(number);
        }
    }

    private void setTareWeight(Double tareWeight) {
        mTareWeight = tareWeight != null ? roundValue(tareWeight) : null;
        invalidateTareView();
    }

    /**
     * An unchanged value skips the redraw. A change re-renders the value text in the new units.
     */
    public void setScaleUnits(DBProductService.UnitsOfMeasure scaleUnits) {
        if (mScaleUnits == scaleUnits)
            return;

        mScaleUnits = scaleUnits;
        invalidateUnitsView();
    }

    public Double getTareWeight() {
        return mTareWeight;
    }

    /**
     * True for a weight that no scale reading has claimed, meaning it was typed or is still empty.
     */
    public boolean isManualEntry() {
        return mUnits.isWeight() && mScaleUnits == null;
    }

    @Override
    public void setValue(Number value) {
        // In linked mode the quantity sets the unit price: a subtotal of 10.00 with quantity 4
        // gives 2.50, which is pushed to the price field. A null or zero quantity would divide by
        // zero, so the field is marked failed and keeps its old value.
        if (mPriceFormItemReference != null && mPredefinedSubtotal != null) {
            if (value == null || value.doubleValue() == 0) {
                LogManager.log("Invalid entangled price value: %s", value);
                showFailedValidationState();
                return;
            }
            double scaleValue = roundValue(value.doubleValue());
            double rawPrice = mPredefinedSubtotal / scaleValue;
            Double cents = Money.roundToCents(rawPrice);
            mPriceFormItemReference.get().invalidateValueAndNotify(cents);
        }

        // The stored value uses the same rounding rule as the price calculation.
        super.setValue(roundValue(value.doubleValue()));
    }

    @Override
    public Double getValue() {
        return Money.roundDecimalQuantity(super.getValue());
    }

    /**
     * Gives the net weight, with the tare capped at the gross value. Gross 1.250 with tare 0.300
     * gives 0.950; tare 2.0 on gross 1.5 gives 0. A zero value skips the subtraction.
     */
    public Double getValue(Double tareWeight) {
        Double value = getValue();
        if (tareWeight != null && value > 0) {
            value = Money.roundDecimalQuantity(value - Math.min(tareWeight, value));
        }
        return value;
    }

    /**
     * Takes net values and adds the tare back, so net 0.950 with tare 0.300 shows as 1.250. A
     * non-zero value counts as scale-sourced in the given units, which locks it against clicks. A
     * zero value starts monitoring instead.
     */
    public void setValue(Double value, Double tareWeight, DBProductService.UnitsOfMeasure units) {
        setUnits(units);
        setTareWeight(tareWeight);
        if (tareWeight != null && value > 0) {
            value = value + tareWeight;
        }
        setValue(value);
        if (value > 0) {
            setScaleUnits(units);
        }
        restartScaleMonitoringIfNeeded();
    }

    private void setStepperVisible(boolean value) {
        mPlusButton.setVisibility(value ? View.VISIBLE : View.GONE);
        mMinusButton.setVisibility(value ? View.VISIBLE : View.GONE);

        invalidateView();
    }

    /**
     * Null units fall back to EA. Measurement units hide the +/- stepper and get a volume or
     * weight title. Weight is checked first so that it gets the WEIGHT numpad style.
     */
    private void setUnits(DBProductService.UnitsOfMeasure units) {
        mUnits = units != null ? units : DBProductService.UnitsOfMeasure.EA;

        boolean isMeasurement = mUnits.isMeasurement();
        int titleId = mUnits.isVolume() ? R.string.product_volume : R.string.product_weight;
        setTitle(LocalizationManager.getString(isMeasurement ? titleId : R.string.product_quantity_short));
        setStepperVisible(!isMeasurement);
        setNumpadShowPlusMinus(true);
        if (mUnits.isWeight()) {
            setNumpadStyle(NumpadFragment.Style.WEIGHT);
        } else {
            setNumpadStyle(mUnits.isMeasurement() ? NumpadFragment.Style.MEASUREMENT : NumpadFragment.Style.QUANTITY);
        }

        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        // Any redraw clears an earlier failed-validation highlight.
        resetValidationState();
        invalidateUnitsView();
        invalidateTareView();
    }

    private void invalidateUnitsView() {
        TextView valueTextView = getValueTextView();
        if (valueTextView != null) {
            double value = getValue();
            // Units reported by the scale take precedence for display.
            valueTextView.setText(DBOrderItem.formatQuantity(value, mScaleUnits == null ? mUnits : mScaleUnits));
        }
    }

    private void invalidateTareView() {
        if (mTareContainer != null) {
            // The tare row shows only for a weight unit with a tare; otherwise it is cleared and
            // hidden.
            boolean hasTareWeight = mUnits.isWeight() && mTareWeight != null;
            mTareValueTextView.setText(hasTareWeight ? DBOrderItem.formatQuantity(mTareWeight, mUnits) : "");
            mTareContainer.setVisibility(hasTareWeight ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean validateValue() {
        // Checks run in order: an empty weight restarts monitoring; a reading in motion is
        // rejected; a net weight that rounds to zero is rejected, such as gross 0.300 with tare
        // 0.300; scale units that differ from product units are rejected. The base validation runs
        // only after all of these pass.
        if (mUnits.isWeight()) {
            if (getValue() == 0) {
                restartScaleMonitoring();
                return false;
            }
            if (mMonitoringScaleEvents && !mStableWeightReceived) {
                ICAlertDialog.toastError(R.string.scale_error_motion);
                return false;
            }
            if (mTareWeight != null) {
                if (roundValue(getValue(mTareWeight)) == 0) {
                    ICAlertDialog.toastError(LocalizationManager.getString(R.string.scale_error_weight_too_low,
                            DBOrderItem.formatQuantity(mTareWeight, mUnits)));
                    return false;
                }
            }
            if (mScaleUnits != null && mUnits != mScaleUnits) {
                ICAlertDialog.toastError(LocalizationManager.getString(R.string.scale_error_unit_do_not_match_format,
                        mScaleUnits, mUnits));
                return false;
            }
        }

        return super.validateValue();
    }

    @Override
    protected void notifyListenerOfStartEditing() {
        // Typing stops monitoring and drops the scale units, so incoming readings no longer
        // overwrite input and the value counts as manual. The listener is kept for a later
        // restart.
        monitorScaleEvents(false, mWeightUpdatesListener);
        setScaleUnits(null);
        super.notifyListenerOfStartEditing();
    }

    @Override
    protected void notifyListenerOfEndEditing() {
        // Monitoring resumes after editing only if the weight was left at zero.
        restartScaleMonitoringIfNeeded();
        super.notifyListenerOfEndEditing();
    }

    private void observeBroadcasts(boolean value) {
        if (mIsObservingBroadcasts == value) {
            return;
        }
        mIsObservingBroadcasts = value;
        // All four scale actions are registered or unregistered together.
        BroadcastManager.observeBroadcasts(value, mScaleDataReceivedListener,
                Scale.SCALE_CONNECTED,
                Scale.SCALE_DISCONNECTED,
                Scale.SCALE_WEIGHT_RECEIVED,
                Scale.SCALE_ERROR);
    }

    public void restartScaleMonitoringIfNeeded() {
        if (!mMonitoringScaleEvents && mUnits.isWeight() && getValue() == 0) {
            restartScaleMonitoring();
        }
    }

    private void restartScaleMonitoring() {
        LogManager.log("Scale > Force-restart scale events monitoring...");
        // Clearing the flag first gets past the duplicate guard in monitorScaleEvents, so polling
        // and registration are rebuilt.
        mMonitoringScaleEvents = false;
        monitorScaleEvents(true, mWeightUpdatesListener);
    }

    public void monitorScaleEvents(boolean value, WeightUpdatesEventListener listener) {
        // With no listener, an existing non-zero value blocks the start; with a listener,
        // monitoring starts over the existing value.
        if (value && listener == null && getValue() != 0) {
            return; // don't start monitoring without a listener when a value is already set
        }

        mWeightUpdatesListener = listener;

        //prevent duplicating
        if (value && mMonitoringScaleEvents)
            return;

        mMonitoringScaleEvents = value;

        // For non-weight units, monitoring is flagged on but nothing is registered or polled.
        // Pending polls are removed on every call, so at most one loop runs, and the first request
        // comes after 100 ms.
        boolean isRequestingWeight = value && mUnits.isWeight();

        mScaleRequestHandler.removeCallbacks(mScaleRequestTimerRunnable);
        observeBroadcasts(isRequestingWeight);

        if (isRequestingWeight) {
            mScaleRequestHandler.postDelayed(mScaleRequestTimerRunnable, 100);
        }
    }

    private BroadcastReceiver mScaleDataReceivedListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String statusMessage = intent.getStringExtra(Scale.SCALE_STATUS_MESSAGE);
            // Recomputed on every broadcast: true only for a weight-received action whose motion
            // extra is false. A missing extra counts as motion, and the other actions reset the
            // flag to false.
            mStableWeightReceived = Scale.SCALE_WEIGHT_RECEIVED.equals(action)
                    && !intent.getBooleanExtra(Scale.SCALE_STATUS_MOTION, true);

            if (statusMessage != null) {
                LogManager.log("Scale > Received status message: %s", statusMessage);
                ICAlertDialog.toastMessage(statusMessage);
            }

            if (mMonitoringScaleEvents) {
                // Every action that reaches here writes its weight extra into the field, and a
                // missing extra becomes 0.
                final double weight = intent.getDoubleExtra(Scale.SCALE_WEIGHT, 0);
                final String units = intent.getStringExtra(Scale.SCALE_UNITS);

                setValue(weight);
                if (!TextUtils.isEmpty(units)) {
                    setScaleUnits(DBProductService.UnitsOfMeasure.fromString(units));
                }
                if (mStableWeightReceived && weight > 0 && mWeightUpdatesListener != null) {
                    mWeightUpdatesListener.onStableWeightReceived(QuantityFormItem.this, weight);
                }
            } else {
                LogManager.log("Scale > Response received while events monitoring was disabled, ignoring received data: %s", intent.toString());
            }

            // After a connect broadcast, monitoring is force-restarted 500 ms later, so polling
            // resumes even if the earlier loop stopped when the scale was disabled.
            if (action != null && action.equals(Scale.SCALE_CONNECTED)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartScaleMonitoring();
                    }
                }, 500);
            }

        }
    };
}
