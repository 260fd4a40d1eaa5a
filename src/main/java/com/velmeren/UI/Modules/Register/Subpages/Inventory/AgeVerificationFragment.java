/*
 * Checks a customer's age against a minimum age, using either a decoded driver license scan or
 * dates entered by hand after a PIN check. A scan arrives through onDriverLicenseDecoded, is
 * validated, and its fields are pushed into the form items. Each change to the birth or expiry
 * date item recomputes the age, colors the titles, and enables Accept only when both dates pass.
 * One shared AgeVerificationInfo collects the dates, the verified age and the verifier's id, and
 * is handed to the listener on Accept. While key input streams in, the host calls showProgress to
 * swap the status glyph for a spinner.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AgeVerificationFragment extends FormFragment
        implements View.OnClickListener, FormItem.EventListener {
    /**
     * Average year length in milliseconds (365.25 days), used to turn a birth-date span into whole
     * years.
     */
    private static final double MILLIS_IN_YEAR = 1000.0 * 60 * 60 * 24 * 365.25;
    /**
     * Used only to format dates in log messages.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US);

    /**
     * Fired from onClick: Accept passes the collected verification info, and Decline passes
     * nothing.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAgeVerificationAccepted(DBOrder.AgeVerificationInfo verificationInfo);
        void onAgeVerificationRejected();
    }

    private TextInputFormItem mCustomerAge;
    private DateFormItem mDateOfBirthItem;
    private DateFormItem mExpDateItem;
    private TextInputFormItem mLicenseNumber;
    private TextInputFormItem mHolderName;

    private Button mAcceptButton;
    private Button mDeclineButton;

    /**
     * Theme colors are resolved once, when the fragment is built: the default color for normal
     * titles, the ok color for a passed status glyph and the alert color for failing fields.
     */
    private final int mDefaultColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_default_text_color);
    private final int mOkColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_default_ok_color);
    private final int mAlertColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_warning_color);

    private MaterialGlyphView mStatusView;
    private ProgressBar mProgressBar;
    /**
     * Minimum age in years; it is 21 unless setAgeRestriction is called.
     */
    private Integer mAgeRestriction;

    /**
     * The day bounds are captured when the fragment is created, so every later comparison uses
     * that day.
     */
    private Date mBeginningOfDay = DateUtil.beginningOfDay();
    private Date mEndOfDay = DateUtil.endOfDay();
    private Date mHundredYearsAgo = DateUtil.addYearsToDate(mBeginningOfDay, -100);
    private DBOrder.AgeVerificationInfo mAgeVerificationInfo;
    /**
     * Verifier recorded on valid results: the current user at creation, replaced by whoever passes
     * the PIN check for a manual edit.
     */
    private DBEmployee mVerifiedBy;
    private Date mMinAcceptableDoB;
    /**
     * True while a scan is being received; it stops showProgress from clearing the form again in
     * the middle of a scan.
     */
    private boolean mIsProcessing;

    public AgeVerificationFragment() {
        // default restriction is 21
        mAgeRestriction = 21;
        mVerifiedBy = DBEmployee.getCurrentUser();
    }

    @Override
    public AgeVerificationFragment.EventListener getListener() {
        return (AgeVerificationFragment.EventListener)super.getListener();
    }

    /**
     * Lazily creates the single info object shared by scan handling, date edits and the Accept
     * callback.
     */
    private DBOrder.AgeVerificationInfo getAgeVerificationInfo() {
        if (mAgeVerificationInfo == null) {
            mAgeVerificationInfo = new DBOrder.AgeVerificationInfo();
        }
        return mAgeVerificationInfo;
    }

    /**
     * Computed once as the start of today minus the restriction, then cached, so setAgeRestriction
     * must come before the first call. With restriction 21, a birth date on or before that day 21
     * years ago passes.
     */
    private Date getMinAcceptableDateOfBirth() {
        if (mMinAcceptableDoB == null) {
            mMinAcceptableDoB = DateUtil.addYearsToDate(mBeginningOfDay, -mAgeRestriction);
        }
        return mMinAcceptableDoB;
    }

    public void setAgeRestriction(int ageRestriction) {
        mAgeRestriction = ageRestriction;
    }

    /**
     * Passing true clears the license fields and shows the spinner in place of the glyph, and a
     * second true while still processing is ignored. Passing false ends processing and brings the
     * glyph back. Before the views exist, the call does nothing.
     */
    public void showProgress(boolean visible) {
        if (mProgressBar == null || mStatusView == null) {
            return;
        }
        // don't update progress view during real-time processing - we should not hide id data until it is parsed
        if (mIsProcessing && visible) {
            return;
        }
        mIsProcessing = visible;
        if (visible) {
            // Clears the previous license so its data isn't shown beside the new scan.
            setLicenseInfo(null);
        }
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mStatusView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Copies a license into the info object and the form items, and hides each field the license
     * lacks. Null clears everything and resets the age and the title colors.
     */
    private void setLicenseInfo(AamvaDocumentDecoder.DriverLicense licenseInfo) {
        getAgeVerificationInfo().setDriverLicense(licenseInfo);
        // driver license info
        mLicenseNumber.setValue(licenseInfo != null ? licenseInfo.documentId : null);
        mHolderName.setValue(licenseInfo != null ? licenseInfo.getFullName() : null);
        mExpDateItem.setHidden(licenseInfo == null || licenseInfo.expDate == null);
        mLicenseNumber.setHidden(licenseInfo == null || TextUtils.isEmpty(licenseInfo.documentId));
        mHolderName.setHidden(licenseInfo == null || TextUtils.isEmpty(licenseInfo.getFullName()));
        // restored values
        mDateOfBirthItem.setValue(licenseInfo != null ? licenseInfo.dateOfBirth : null);
        mExpDateItem.setValue(licenseInfo != null ? licenseInfo.expDate : null);
        // reset components to default colors
        if (licenseInfo == null) {
            mCustomerAge.setValue(null);
            mCustomerAge.setTitleColor(mDefaultColor);
            mDateOfBirthItem.setTitleColor(mDefaultColor);
            mExpDateItem.setTitleColor(mDefaultColor);
        }
    }

    /**
     * A missing birth date triggers an error toast. A missing, invalid or under-age birth date is
     * dropped and the status glyph shakes, but the other license fields are still shown.
     */
    public void onDriverLicenseDecoded(AamvaDocumentDecoder.DriverLicense licenseInfo) {
        if (!Settings.isProduction()) {
            LogManager.log("DL scan received: %s", licenseInfo);
        }
        // Ignores scans that arrive while no view exists, since the form items would not be set
        // up.
        if (getView() == null) {
            return;
        }
        if (licenseInfo.dateOfBirth == null) {
            ICAlertDialog.toastError(R.string.age_verification_dob_parsing_failed);
        }
        if (!validateDateOfBirth(licenseInfo.dateOfBirth)) {
            licenseInfo.dateOfBirth = null;
            showFailedValidationState();
        }
        setLicenseInfo(licenseInfo);
    }

    /**
     * Returns false for null, for dates that DateUtil.isValidDoB rejects, and for anyone under the
     * restriction. The bound is inclusive, so a birth date exactly on the minimum date passes.
     */
    private boolean validateDateOfBirth(Date dateOfBirth) {
        if (dateOfBirth == null) {
            return false;
        }
        // We store DoB in the local order as a beginning of the day.
        if (!DateUtil.isValidDoB(dateOfBirth)) {
            LogManager.log("Customer DOB is invalid: %s (%s ms), beginning of day: %s (%s ms)",
                    sDateFormat.format(dateOfBirth), dateOfBirth.getTime(),
                    sDateFormat.format(mBeginningOfDay), mBeginningOfDay.getTime());
            return false;
        }
        // The age of the customer should be equal or above the age restriction
        return dateOfBirth.compareTo(getMinAcceptableDateOfBirth()) <= 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_age_verification, container, false);
        ((TextView) view.findViewById(R.id.prompt_text_view))
                .setText(LocalizationManager.getString(R.string.age_verification_prompt, mAgeRestriction));

        mCustomerAge = (TextInputFormItem) view.findViewById(R.id.customer_age);
        mDateOfBirthItem = (DateFormItem) view.findViewById(R.id.dob_item);
        mExpDateItem = (DateFormItem) view.findViewById(R.id.exp_date_item);
        mLicenseNumber = (TextInputFormItem) view.findViewById(R.id.licence_number);
        mHolderName = (TextInputFormItem) view.findViewById(R.id.holder_name);
        mAcceptButton = (Button) view.findViewById(R.id.accept_button);
        mDeclineButton = (Button) view.findViewById(R.id.decline_button);
        mStatusView = (MaterialGlyphView) view.findViewById(R.id.status_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.scan_progress_bar);

        // Accept stays disabled until a date change runs validation; decline is always available.
        mAcceptButton.setEnabled(false);
        mDeclineButton.setEnabled(true);

        mAcceptButton.setOnClickListener(this);
        mDeclineButton.setOnClickListener(this);
        setForm((Form) view.findViewById(R.id.form));

        // Log age restriction verification limits
        Date minAcceptableDateOfBirth = getMinAcceptableDateOfBirth();
        // The call just above fixes the cached minimum birth date for the rest of the fragment's
        // life, so the restriction must already be set when the view is created.
        LogManager.log("Age restriction: %s, Min acceptable DOB: %s (%s ms), Beginning of day: %s (%s ms)",
                mAgeRestriction,
                sDateFormat.format(minAcceptableDateOfBirth), minAcceptableDateOfBirth.getTime(),
                sDateFormat.format(mBeginningOfDay), mBeginningOfDay.getTime());

        return view;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * Sends button taps to the listener; with no listener attached, taps do nothing.
     */
    @Override
    public void onClick(View view) {
        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        if (view == mAcceptButton) {
            listener.onAgeVerificationAccepted(getAgeVerificationInfo());
        }

        if (view == mDeclineButton) {
            listener.onAgeVerificationRejected();
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem item) {
        // reset date items state when PinCode popup appears
        if (item == mDateOfBirthItem || item == mExpDateItem) {
            // Both date pickers stay collapsed until the PIN check passes, so neither can be
            // edited by hand without the manual-override permission.
            mDateOfBirthItem.setExpanded(false);
            mExpDateItem.setExpanded(false);
            PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(),
                    DBAccessPermissionRules.ALLOW_MANUAL_AGE_VERIFICATION,
                    R.string.age_verification_enter_pincode_for_manual_override,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee data) {
                            // Ends any scan-progress state before the manual edit begins.
                            showProgress(false);
                            // The employee who authorized the override becomes the verifier
                            // recorded on valid dates.
                            mVerifiedBy = data;
                            if (item == mDateOfBirthItem) {
                                mDateOfBirthItem.setExpanded(true);
                            }
                            if (item == mExpDateItem) {
                                mExpDateItem.setExpanded(true);
                            }
                        }
                    }, getFragmentManager());
        }
    }

    @Override
    public void onFormItemEndEditing(FormItem item) {}

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);
        if (item != mDateOfBirthItem && item != mExpDateItem) {
            return;
        }
        DBOrder.AgeVerificationInfo verificationInfo = getAgeVerificationInfo();
        // save beginning of the day in the local cache as DoB timestamp
        if (item == mDateOfBirthItem) {
            verificationInfo.dateOfBirth = value == null ? null : DateUtil.beginningOfDay((Date) value);
        }
        // save EOD timestamp in the local cache as Document's Exp Date
        if (item == mExpDateItem) {
            verificationInfo.documentExpDate = value == null ? null : DateUtil.endOfDay((Date) value);
        }

        Date bod = verificationInfo.dateOfBirth;
        Date expDate = verificationInfo.documentExpDate;

        // An expiry date passes when it is unset or ends no earlier than the end of today, so a
        // document expiring today is still accepted.
        boolean isExpDateValid = expDate == null || mEndOfDay.compareTo(expDate) <= 0;
        boolean isDoBValid = validateDateOfBirth(bod);
        boolean isValid = isDoBValid && isExpDateValid;

        // Age is null only when no birth date is set.
        Integer age = bod == null ? null : (int)Math.floor((mEndOfDay.getTime() - bod.getTime()) / MILLIS_IN_YEAR);
        // When the result is valid, age is non-null because the birth date passed, and the
        // recorded age is at least the restriction. An invalid result clears both age and
        // verifier, so an earlier pass can't be submitted.
        verificationInfo.verifiedAge = isValid ? Math.max(mAgeRestriction, age) : null;
        verificationInfo.verifiedBy = isValid ? (mVerifiedBy == null ? null : mVerifiedBy.id) : null;
        // Zero or negative ages, such as from a future birth date, show the invalid-age text
        // instead.
        String ageText = age != null && age > 0
                ? age.toString() : LocalizationManager.getString(R.string.age_verification_age_invalid);
        mCustomerAge.setValue(ageText);
        mCustomerAge.setTitleColor(isDoBValid ? mDefaultColor : mAlertColor);
        mDateOfBirthItem.setTitleColor(isDoBValid ? mDefaultColor : mAlertColor);
        mExpDateItem.setTitleColor(isExpDateValid ? mDefaultColor : mAlertColor);
        updateValidationState(isValid);
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean visible) {}

    /**
     * Sets the glyph, its color and Accept together; Decline stays enabled in every state.
     */
    private void updateValidationState(boolean isValid) {
        mStatusView.setVisibility(View.VISIBLE);
        mStatusView.setText(isValid ? R.string.ic_check_circle : R.string.ic_error);
        mStatusView.setTextColor(isValid ? mOkColor : mAlertColor);
        mAcceptButton.setEnabled(isValid);
        mDeclineButton.setEnabled(true);
    }

    /**
     * Skipped before the view exists; otherwise it shows the failed state and shakes the glyph.
     */
    private void showFailedValidationState() {
        if (mStatusView == null) {
            return;
        }
        updateValidationState(false);
        Animation errorAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
        mStatusView.startAnimation(errorAnimation);
    }
}
