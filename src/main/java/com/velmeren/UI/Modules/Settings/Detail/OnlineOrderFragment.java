/*
 * A settings page that shows and edits the online-order preferences kept in Settings. onCreateView
 * binds the views, sets up the interval stepper and slip-type options, registers the form, then
 * calls invalidateView. invalidateView rebuilds every value and visibility from the current
 * company and the stored settings. User edits reach onFormItemValueChanged, which writes the
 * matching setting and calls invalidateView again, and a DBCompany data-change broadcast also
 * triggers invalidateView. Toggling receive-online-orders locks its switch until
 * NotificationManager.restart calls back.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.NotificationManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;

public class OnlineOrderFragment extends SettingsSubPageFragment {

    /**
     * Shown only while the company has online ordering off; onCreateView picks its text from the
     * business type.
     */
    private TextView mOnlineOrderDisclaimerView;

    private LinearLayout mOnlineOrderSettingsContainer;
    private SwitchFormItem mReceiveOnlineOrdersFormItem;

    /**
     * Visible only when the local RECEIVE_ONLINE_ORDERS setting is true, and nested inside the
     * settings container that needs the company flag.
     */
    private LinearLayout mOnlineOrderSettingsDetailsContainer;
    private SwitchFormItem mAudibleSoundFormItem;

    /**
     * Holds the repeat switch and the interval stepper, and is visible only while the audible
     * sound setting is on.
     */
    private LinearLayout mAudibleSoundRepeatContainer;
    private SwitchFormItem mAudibleSoundRepeatFormItem;
    private StepperNumberInputFromItem mAudibleSoundRepeatIntervalFormItem;

    private SwitchFormItem mNotificationSlipFormItem;
    private OptionFormItem mNotificationSlipTypeFormItem;

    @Override
    protected void observeBroadcasts(boolean isObserverMode) {
        // isObserverMode decides whether the receiver is registered or removed, and the same flag
        // is passed to the base class first so its own observers change together.
        super.observeBroadcasts(isObserverMode);
        BroadcastManager.observeBroadcasts(
                isObserverMode,
                mInvalidateViewReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class)
        );
    }

    private final BroadcastReceiver mInvalidateViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any DBCompany data change re-reads the company and settings, so the flag-dependent
            // rows follow server or sync updates.
            invalidateView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_online_order, container, false);

        // Food businesses get the online-order wording and all others get the e-commerce wording.
        // The same split is used for the read-only message and the switch title.
        int disclaimerMessage = DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.online_order_disclaimer : R.string.ecommerce_disclaimer;
        mOnlineOrderDisclaimerView = (TextView) v.findViewById(R.id.online_order_disclaimer);
        mOnlineOrderDisclaimerView.setText(disclaimerMessage);
        mOnlineOrderSettingsContainer = (LinearLayout) v.findViewById(R.id.online_order_settings);
        mReceiveOnlineOrdersFormItem = (SwitchFormItem) v.findViewById(R.id.receive_online_orders);
        mOnlineOrderSettingsDetailsContainer = (LinearLayout) v.findViewById(R.id.online_order_settings_details);
        mAudibleSoundFormItem = (SwitchFormItem) v.findViewById(R.id.audible_sound);

        mAudibleSoundRepeatContainer = (LinearLayout) v.findViewById(R.id.audible_sound_settings);
        mAudibleSoundRepeatFormItem = (SwitchFormItem) v.findViewById(R.id.audible_sound_repeat);
        mAudibleSoundRepeatIntervalFormItem = (StepperNumberInputFromItem) v.findViewById(R.id.audible_sound_repeat_interval);
        // A minimum of 1 matches the default of 1 used when invalidateView reads the stored
        // interval.
        mAudibleSoundRepeatIntervalFormItem.setMinValue(1);
        mAudibleSoundRepeatIntervalFormItem.setShouldShowNumpad(true);
        mAudibleSoundRepeatIntervalFormItem.setFragmentManager(getFragmentManager());

        mNotificationSlipFormItem = (SwitchFormItem) v.findViewById(R.id.notification_slip);
        mNotificationSlipTypeFormItem = (OptionFormItem) v.findViewById(R.id.notification_slip_type_item);
        // The options are the NotificationSlipType values in declaration order, Short then Full.
        // The enum's toString returns their localized titles.
        mNotificationSlipTypeFormItem.setOptionsModels(new ArrayList(
                Arrays.asList(NotificationSlipType.values())
        ));

        // Fragment lifecycle runs onCreateView before onResume. The setValue calls made by
        // invalidateView here therefore fall into the not-resumed early return of
        // onFormItemValueChanged and are not written back.
        setForm((Form) v.findViewById(R.id.form));

        invalidateView();

        return v;
    }

    @Override
    protected int getEditingAccessPermissionId() {
        return DBAccessPermissionRules.ACCESS_ECOMMERCE_SETTINGS;
    }

    @Override
    protected int getReadOnlyMessageId() {
        // Chosen by business type, like the disclaimer text.
        return DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.online_order_readonly : R.string.ecommerce_readonly;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        DBCompany company = DBCompany.currentCompany();
        // With no current company, only the base-class refresh runs, and the views keep their
        // previous values.
        if (company == null) {
            return;
        }

        // The two visibilities are always opposite. For example, with enableOnlineOrdering true
        // the disclaimer is GONE and the settings are VISIBLE.
        int disclaimerVisibility = company.enableOnlineOrdering ? View.GONE : View.VISIBLE;
        int settingsVisibility = company.enableOnlineOrdering ? View.VISIBLE : View.GONE;

        mOnlineOrderDisclaimerView.setVisibility(disclaimerVisibility);
        mOnlineOrderSettingsContainer.setVisibility(settingsVisibility);

        // This device-level setting is separate from the company flag, so the details show only
        // when both are true.
        boolean isOnlineOrdersEnabled = Settings.getBool(Settings.RECEIVE_ONLINE_ORDERS);
        int onlineOrdersDetailsVisibility = isOnlineOrdersEnabled ? View.VISIBLE : View.GONE;

        int tittleId = company.getBusinessType().isFoodBusiness() ? R.string.enable_online_order : R.string.enable_ecommerce;
        mReceiveOnlineOrdersFormItem.setTitle(LocalizationManager.getString(tittleId));
        mReceiveOnlineOrdersFormItem.setValue(isOnlineOrdersEnabled);
        mOnlineOrderSettingsDetailsContainer.setVisibility(onlineOrdersDetailsVisibility);

        boolean isOnlineOrderAudibleSound = Settings.getBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND);
        boolean isOnlineOrderAudibleSoundRepeat = Settings.getBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND_REPEAT);
        // The interval row needs both switches on. With sound on and repeat off, the repeat
        // container stays visible but the interval row is GONE.
        int audibleSoundRepeatDetailsVisibility = isOnlineOrderAudibleSound && isOnlineOrderAudibleSoundRepeat ? View.VISIBLE : View.GONE;

        mAudibleSoundFormItem.setValue(isOnlineOrderAudibleSound);
        mAudibleSoundRepeatContainer.setVisibility(isOnlineOrderAudibleSound ? View.VISIBLE : View.GONE);
        mAudibleSoundRepeatFormItem.setValue(Settings.getBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND_REPEAT));
        // A stored interval that was never set falls back to 1.
        mAudibleSoundRepeatIntervalFormItem.setValue(Integer.valueOf(Settings.getInt(Settings.ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL, 1)));
        mAudibleSoundRepeatIntervalFormItem.setVisibility(audibleSoundRepeatDetailsVisibility);

        mNotificationSlipFormItem.setValue(Settings.getBool(Settings.ONLINE_ORDER_NOTIFICATION_SLIP));
        // The value is read back from the switch just set, so the slip-type visibility follows
        // what the switch now holds.
        boolean isOnlineOrderNotificationSlip = mNotificationSlipFormItem.getValue();
        // Id 1 (Short) is the default, and fromId also maps any unknown id to Short.
        NotificationSlipType onlineOrderNotificationSlipType = NotificationSlipType.fromId(
                Settings.getInt(Settings.ONLINE_ORDER_NOTIFICATION_SLIP_TYPE, NotificationSlipType.Short.id)
        );
        mNotificationSlipTypeFormItem.setValue(onlineOrderNotificationSlipType);
        mNotificationSlipTypeFormItem.setVisibility(isOnlineOrderNotificationSlip ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        // Events that arrive while the fragment is not resumed are dropped, so only changes made
        // while it is on screen are saved.
        if (!isResumed()) {
            return;
        }

        super.onFormItemValueChanged(item, value);
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        // The switch is locked until restart reports back, and either onSuccess or onProgress
        // unlocks it. Unlike the branches below, this one casts the value without a type check.
        if(item == mReceiveOnlineOrdersFormItem) {
            Settings.putBool(Settings.RECEIVE_ONLINE_ORDERS, (Boolean) value);
            setReceiveOnlineOrdersItemEnabled(false);
            NotificationManager.restart(new Callback<Object>() {
                @Override
                public void onSuccess(Object result) {
                    setReceiveOnlineOrdersItemEnabled(true);
                }
                @Override
                public void onProgress(Object status) {
                    setReceiveOnlineOrdersItemEnabled(true);
                }
            });
        }
        // Each branch matches the item by identity and the value by type, so a value of another
        // type is ignored.
        if (item == mAudibleSoundFormItem && value instanceof Boolean) {
            Settings.putBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND, (Boolean) value);
        }
        if (item == mAudibleSoundRepeatFormItem && value instanceof Boolean) {
            Settings.putBool(Settings.ONLINE_ORDER_AUDIBLE_SOUND_REPEAT, (Boolean) value);
        }
        if (item == mAudibleSoundRepeatIntervalFormItem && value instanceof Number) {
            // A Number of any kind is stored through intValue, so 3.0 is saved as 3.
            Settings.putInt(Settings.ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL, ((Number) value).intValue());
        }
        if (item == mNotificationSlipFormItem && value instanceof Boolean) {
            boolean isNotificationSlipEnabled = (Boolean) value;
            Settings.putBool(Settings.ONLINE_ORDER_NOTIFICATION_SLIP, isNotificationSlipEnabled);
            // The slip-type row updates immediately, and the invalidateView call below recomputes
            // it from the saved setting.
            mNotificationSlipTypeFormItem.setVisibility(isNotificationSlipEnabled ? View.VISIBLE : View.GONE);
        }
        if (item == mNotificationSlipTypeFormItem && value instanceof NotificationSlipType) {
            // The slip type is stored by its numeric id (1 or 2), not by ordinal, and fromId maps
            // it back when the view is rebuilt.
            Settings.putInt(Settings.ONLINE_ORDER_NOTIFICATION_SLIP_TYPE, ((NotificationSlipType) value).id);
        }

        // A full rebuild lets dependent rows follow the new value. For example, turning sound off
        // hides both the repeat container and the interval row.
        invalidateView();
    }

    public enum NotificationSlipType {
        Short(1, R.string.notification_slip_type_short),
        Full(2, R.string.notification_slip_type_full);

        /**
         * This value is what gets persisted in Settings, with 1 for Short and 2 for Full.
         */
        public int id;
        private final int mResId;

        NotificationSlipType(int id, int resId) {
            this.id = id;
            mResId = resId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mResId);
        }

        /**
         * fromId(2) returns Full, while fromId(null) and fromId(7) both return Short. The
         * comparison unboxes id, which the null check above makes possible.
         */
        public static NotificationSlipType fromId(Integer id) {
            if (id == null) {
                return NotificationSlipType.Short;
            }
            for (NotificationSlipType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return NotificationSlipType.Short;
        }
    }

    /**
     *
     * @param enabled Changes the availability of the Receive Online Orders switch item. Used to prevent user from changing the
     *                currently changing ROO setting.
     */
    private void setReceiveOnlineOrdersItemEnabled(final boolean enabled){
        // Callbacks from restart may arrive off the main thread, so the change is posted to the
        // main looper, which does not depend on the fragment still being attached.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread, after any work already queued there.
                mReceiveOnlineOrdersFormItem.setInEditableState(enabled);
            }
        });
    }
}
