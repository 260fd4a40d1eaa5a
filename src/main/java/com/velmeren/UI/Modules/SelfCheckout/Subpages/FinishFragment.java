/*
 * Shows the last self-checkout page: a thank-you title and text from DBSelfCheckout settings, plus
 * actions for a printed, emailed or SMS receipt and a close button. Each action is validated
 * locally and then forwarded to the EventListener. init() may come before or after view creation;
 * invalidateView runs from both places and does nothing until the data and the views both exist.
 * Subclasses can supply another layout through getLayoutResId, which must hold the same view ids,
 * and can adjust invalidatePageTitle.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class FinishFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onOrderPrintButtonPressed();
        void onEmailButtonPressedWithEmail(String email);
        void onPhoneButtonPressedWithPhone(String phone);
        void onCloseButtonPressed();
    }

    /**
     * Protected, like mOrder, so subclasses can reach them.
     */
    protected TextView mPageTitle;

    private TextView mPageText;
    private EditText mEmailEditText;
    private EditText mPhoneEditText;
    private Button mEmailButton;
    private Button mSmsButton;
    private Button mPrintButton;
    private View mCloseButton;

    private View mPhoneInputContainer;

    private DBSelfCheckout mSelfCheckout;
    protected DBOrder mOrder;

    /**
     * Narrows the listener type; the cast fails if the attached listener does not implement
     * FinishFragment.EventListener.
     */
    @Override
    public FinishFragment.EventListener getListener() {
        return (FinishFragment.EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        mPageTitle = (TextView) rootView.findViewById(R.id.pageTitle);
        mPageText = (TextView) rootView.findViewById(R.id.pageText);

        mEmailButton = (Button) rootView.findViewById(R.id.emailButton);
        mEmailEditText = (EditText) rootView.findViewById(R.id.emailEditText);

        mPhoneInputContainer = rootView.findViewById(R.id.phone_input_container);
        mSmsButton = (Button) rootView.findViewById(R.id.phoneButton);
        mPhoneEditText = (EditText) rootView.findViewById(R.id.phoneEditText);

        mPrintButton = (Button) rootView.findViewById(R.id.printControl);
        mCloseButton = rootView.findViewById(R.id.closeButton);

        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEmailButtonPressed();
            }
        });

        mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSmsButtonPressed();
            }
        });

        mPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrintButtonPressed();
            }
        });

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseButtonPressed();
            }
        });

        invalidateView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Auto-print runs here rather than in onCreateView because onPrintButtonPressed returns
        // early while getView() is still null.
        if (Settings.getBool("autoPrintReceipt")) {
            onPrintButtonPressed();
        }
    }

    /**
     * Printing happens only once: disabling the button makes later calls return early, so an
     * auto-print and a tap cannot both print.
     */
    private void onPrintButtonPressed(){
        if (getView() == null || !mPrintButton.isEnabled()) {
            return;
        }

        mPrintButton.setEnabled(false);
        mPrintButton.setText(R.string.thank_you_for_your_purchase);

        if (getListener() != null) {
            getListener().onOrderPrintButtonPressed();
        }
    }

    private void onSmsButtonPressed() {
        if (getView() == null) {
            return;
        }

        // checkPhone returns null for an unusable number; the value it returns, not the raw text,
        // goes to the listener.
        String phoneValue = DBOrderSmsReceipt.checkPhone(mPhoneEditText.getText().toString());
        if (phoneValue == null) {
            mPhoneEditText.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.phone_format_incorrect);
            return;
        }

        // Locks the field and disables the button so one order sends at most one SMS receipt; the
        // check mark shows that it was sent.
        mPhoneEditText.setInputType(InputType.TYPE_NULL);
        mSmsButton.setText(R.string.ic_check);
        mSmsButton.setEnabled(false);
        if (getListener() != null) {
            getListener().onPhoneButtonPressedWithPhone(phoneValue);
        }
    }

    private void onEmailButtonPressed() {
        if (getView() == null) {
            return;
        }

        String emailValue = mEmailEditText.getText().toString();
        // Invalid input shakes the field and shows a toast, and leaves the button enabled for
        // another try.
        if (!LocalizationManager.validateEmail(emailValue)) {
            mEmailEditText.startAnimation(AnimationUtils.loadAnimation(
                    getActivity(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }

        // Same one-shot lock as the SMS path.
        mEmailEditText.setInputType(InputType.TYPE_NULL);
        mEmailButton.setText(R.string.ic_check);
        mEmailButton.setEnabled(false);
        if (getListener() != null) {
            getListener().onEmailButtonPressedWithEmail(emailValue);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard before the page goes off screen.
        hideKeyboard();
    }

    /**
     * Stores the settings and the order, then refreshes the views if they already exist; otherwise
     * onCreateView does the refresh.
     */
    public void init(DBSelfCheckout selfCheckoutSettings, DBOrder order) {
        this.mSelfCheckout = selfCheckoutSettings;
        this.mOrder = order;
        invalidateView();
    }

    /**
     * mPhoneInputContainer stands in for all views: when it is null, onCreateView has not run yet.
     */
    private void invalidateView() {
        if (mOrder == null
                || mSelfCheckout == null
                || mPhoneInputContainer == null) {
            return;
        }

        invalidatePageTitle();

        DBCustomer customer = mOrder.getCustomer();
        DBCompany company = DBCompany.currentCompany();
        // The SMS input is shown only when a current company exists and has SMS receipts enabled.
        boolean smsEnabled = false;
        if (company != null && company.isSmsReceiptsEnabled()) {
            smsEnabled = true;
        }
        mPhoneInputContainer.setVisibility(smsEnabled ? View.VISIBLE : View.GONE);

        // Prefills from a valid customer; otherwise clears the field so values from an earlier
        // order do not stay.
        if (DBCustomer.isValidCustomer(customer) && !TextUtils.isEmpty(customer.cellPhone)) {
            mPhoneEditText.setText(customer.cellPhone);
        } else  {
            mPhoneEditText.setText("");
        }

        if (DBCustomer.isValidCustomer(customer) && !TextUtils.isEmpty(customer.email)) {
            mEmailEditText.setText(customer.email);
        } else  {
            mEmailEditText.setText("");
        }
    }

    /**
     * Only non-empty settings replace the layout's own title and text, so empty values keep the
     * layout defaults.
     */
    protected void invalidatePageTitle() {
        if (mSelfCheckout == null) {
            return;
        }

        if (mPageTitle != null && !TextUtils.isEmpty(mSelfCheckout.thankYouPageTitle)) {
            mPageTitle.setText(mSelfCheckout.thankYouPageTitle);
        }

        if (mPageText != null && !TextUtils.isEmpty(mSelfCheckout.thankYouPageContent)) {
            mPageText.setText(mSelfCheckout.thankYouPageContent);
        }
    }

    private void onCloseButtonPressed() {
        if (getListener() != null) {
            getListener().onCloseButtonPressed();
        }
    }

    /**
     * Subclasses override this to inflate a different layout.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_selfcheckout_finish;
    }
}
