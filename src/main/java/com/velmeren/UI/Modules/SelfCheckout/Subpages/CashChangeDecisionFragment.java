/*
 * Lets a self-checkout customer decide what happens to their cash change. They can put it on a
 * house account, either existing or new, through the embedded HouseAccountFragment, or skip, which
 * sends the change to the company's own house account. Pressing Continue calls apply() on the
 * house-account page, which reports back through houseAccountRequestCompleted; that runs a
 * WebPaymentTask, and its success reports onChangeApplied(false). Skipping chains Get, then Create
 * if needed, then AddBalance tasks and reports onChangeApplied(true). Call setOrder and
 * setChangeAmount before init(), and create the view before calling init(), because init uses the
 * views and the presence-check control.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Shared.Components.CustomerPresenceCheckControl;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.ICWrapContentViewPager;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CashChangeDecisionFragment extends ICFragment implements HouseAccountFragment.EventListener,
        FormItem.EventListener, WebPaymentTask.WebPaymentCompletionListener {

    /**
     * Created with the field rather than in onCreateView, so reset() and focusOmMarkedCardNumber()
     * can reach it before the view exists; it is the only page ever shown in the pager.
     */
    private HouseAccountFragment mHouseAccountFragment = new HouseAccountFragment();

    private TextView mChangeTextView;
    private Button mSkipButton;
    private Button mContinueButton;
    /**
     * Backs PagerAdapter directly and is only created in onCreateView, so getSubPagesAvailable()
     * returns null before then.
     */
    private ArrayList<ICFragment> mSubPages;
    private ICWrapContentViewPager mContentPager;
    private SegmentedControlFormItem mSegmentedControlFormItem;
    private DBOrder mOrder;
    /**
     * Used as the amount of the house-account payment, the AddBalance on the company account and
     * the text shown by init().
     */
    private double mChangeAmount;
    private CustomerPresenceCheckControl mCustomerPresenceCheckControl;

    public List<ICFragment> getSubPagesAvailable() {
        return mSubPages;
    }

    public void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    public void setChangeAmount(double changeAmount) {
        this.mChangeAmount = changeAmount;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_self_checkout_cash_change_decision, container, false);

        this.mChangeTextView = (TextView) rootView.findViewById(R.id.change_text_view);
        this.mSegmentedControlFormItem = (SegmentedControlFormItem) rootView.findViewById(R.id.segmented_control_form_item);
        this.mSubPages = new ArrayList<>();
        this.mContentPager = (ICWrapContentViewPager) rootView.findViewById(R.id.contentPager);
        // The adapter reads mSubPages on every call, so showPage only needs to add to the list and
        // notify it.
        PagerAdapter pagerAdapter = new PagerAdapter(getChildFragmentManager());
        this.mContentPager.setAdapter(pagerAdapter);
        this.mContentPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mContentPager.reMeasureCurrentPage(mContentPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.mContinueButton = (Button) rootView.findViewById(R.id.continueButton);
        this.mSkipButton = (Button) rootView.findViewById(R.id.skipButton);

        mHouseAccountFragment.setListener(this);

        // The list order sets the order of the segments, and AddToExisting is also the initial
        // value.
        List<ChangeOperation> operations = new ArrayList<>();
        operations.add(ChangeOperation.AddToExisting);
        operations.add(ChangeOperation.OpenNew);

        mSegmentedControlFormItem.setOptionsModels(operations);
        // The listener is attached before setValue, so any change notification from setValue
        // already reaches onFormItemValueChanged.
        mSegmentedControlFormItem.setListener(this);
        mSegmentedControlFormItem.setValue(ChangeOperation.AddToExisting);

        this.mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the inactivity timeout so it cannot report onChangeApplied while the
                // account request is in flight.
                mCustomerPresenceCheckControl.reset();
                // The result arrives in houseAccountRequestCompleted, which starts the payment.
                mHouseAccountFragment.apply();
            }
        });
        this.mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomerPresenceCheckControl.reset();

                // Skipped change goes to the company's own house account, which is created if it doesn't exist yet
                String companyPhone = DBCompany.currentCompany().phone;
                final HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();

                // Looks up the company account first; on failure the same info object is switched
                // to Create, and either success leads to addChangeToCompanyAccount. If both fail,
                // onChangeSkipped still ends the flow without recording the change.
                info.operation = HouseAccountTask.AccountOperation.Get.getValue();
                info.firstName = "Company";
                info.lastName =  "Account";
                info.cellPhone = companyPhone;
                info.pin = CryptographyManager.aes256EncryptToBase64("1111",
                        "AES_KEY_PLACEHOLDER").trim();

                new HouseAccountTask(info, new HouseAccountTask.HouseAccountCompletionListener() {
                    @Override
                    public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success,
                                                               String errorMessage, HouseAccountTask.HouseAccountResponse response) {
                        if (success) {
                            addChangeToCompanyAccount(info, response.houseAccount);
                        } else {
                            info.operation = HouseAccountTask.AccountOperation.Create.getValue();
                            new HouseAccountTask(info, new HouseAccountTask.HouseAccountCompletionListener() {
                                @Override
                                public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success,
                                                                           String errorMessage, HouseAccountTask.HouseAccountResponse response) {
                                    if (success) {
                                        addChangeToCompanyAccount(info, response.houseAccount);
                                    } else {
                                        onChangeSkipped();
                                    }
                                }
                            }).execute();
                        }
                    }
                }).execute();
                // The progress dialog stays up through the whole chain and is dismissed only in
                // onChangeSkipped, which every branch reaches.
                ICProgressDialog.processing();
            }
        });

        this.showPage(mHouseAccountFragment);

        mCustomerPresenceCheckControl = new CustomerPresenceCheckControl(15, 5, this.getActivity());
        // When the customer does not respond, the listener gets onChangeApplied(true) as for a
        // skip, but no company-account task runs.
        mCustomerPresenceCheckControl.setCustomerDidNotRespondListener(new CustomerPresenceCheckControl.CustomerDidNotRespondListener() {
            @Override
            public void onCustomerDidNotRespond() {
                if (getListener() != null) {
                    ((EventListener)getListener()).onChangeApplied(true);
                }
            }
        });

        return rootView;
    }

    /**
     * Reuses info, which already holds the company name, phone and pin, switching it to AddBalance
     * for mChangeAmount on the found or created account. The task result is ignored:
     * onChangeSkipped runs whether it succeeded or not.
     */
    private void addChangeToCompanyAccount(HouseAccountTask.HouseAccountInfo info, DBGiftCard houseAccount) {
        info.operation = HouseAccountTask.AccountOperation.AddBalance.getValue();
        info.amount = mChangeAmount;
        info.accountId = houseAccount.getServerId();

        new HouseAccountTask(info, new HouseAccountTask.HouseAccountCompletionListener() {
            @Override
            public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success,
                                                       String errorMessage, HouseAccountTask.HouseAccountResponse response) {
                onChangeSkipped();
            }
        }).execute();
    }

    /**
     * Ends every skip path: reports to the listener, then closes the dialog opened by the Skip
     * button.
     */
    private void onChangeSkipped() {
        if (getListener() != null) {
            ((EventListener)getListener()).onChangeApplied(true);
        }
        ICProgressDialog.dismiss();
    }

    /**
     * Adds the fragment on first use and shows it without animation. For example, with an empty
     * list the fragment is appended, the offscreen limit becomes 1, and index 0 is selected.
     * Keeping the offscreen limit equal to the page count stops the pager from destroying any
     * added page.
     */
    private void showPage(ICFragment fragment) {
        int index = this.getSubPagesAvailable().indexOf(fragment);
        if (index < 0) {
            this.getSubPagesAvailable().add(fragment);
            this.mContentPager.getAdapter().notifyDataSetChanged();
            this.mContentPager.setOffscreenPageLimit(this.getSubPagesAvailable().size());
            index = this.getSubPagesAvailable().size() - 1;
        }
        this.mContentPager
                .setCurrentItem(index, false);
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {

    }

    @Override
    public void onFormItemEndEditing(FormItem formItem) {

    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // The cast relies on this listener being attached only to the segmented control built from
        // ChangeOperation values. AddToExisting maps to ValidateAccount and OpenNew maps to
        // CreateAccountSilent.
        ChangeOperation operation = (ChangeOperation) newValue;
        mHouseAccountFragment.setFormMode(operation == ChangeOperation.AddToExisting ? HouseAccountFragment.FormMode.ValidateAccount :
                HouseAccountFragment.FormMode.CreateAccountSilent);
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {

    }

    @Override
    public void houseAccountItemCreated(DBCustomer houseAccountCustomer, DBOrderItem houseAccountItem) {}

    @Override
    public void houseAccountRequestCompleted(DBCustomer houseAccountCustomer, DBGiftCard houseAccountGiftCard) {
        // The account is identified by the gift card code under the "cellPhone" key, together with
        // the customer's pin code.
        Map<String, Object> paymentInfo = new HashMap<>();
        paymentInfo.put("cellPhone", houseAccountGiftCard.giftCardCode);
        paymentInfo.put("pin", houseAccountCustomer.pinCode);

        // Charges mChangeAmount against the house account; the result comes back in
        // onWebPaymentCompleted.
        WebPaymentTask paymentTask = new WebPaymentTask(WebPaymentTask.WebPaymentType.HouseAccount, houseAccountCustomer.id,
                null, mChangeAmount, true, false, paymentInfo, this);
        paymentTask.execute();

        ICProgressDialog.processing();
    }

    @Override
    public void onWebPaymentCompleted(WebPaymentTask task, boolean success, String redirectURL,
                                      WebPaymentTask.WebPaymentResponse response) {
        // Dismissed on both outcomes. On failure the 15-unit presence check restarts so the
        // customer can retry, and redirectURL is shown as the error text.
        ICProgressDialog.dismiss();

        if (success) {
            if (getListener() != null) {
                ((EventListener)getListener()).onChangeApplied(false);
            }
        } else {
            mCustomerPresenceCheckControl.restart(15);

            ICAlertDialog.toastError(redirectURL);
        }
    }

    /**
     * The view part only runs after onCreateView: it shows the change, focuses input and starts
     * the presence timer. If the order's customer already has a house account, the form is
     * bypassed: the timer is stopped and the payment starts at once. mOrder must be set
     * beforehand.
     */
    public void init() {
        if (mChangeTextView != null) {
            mChangeTextView.setText(String.format("Your change is %s", Money.formatCurrency(this.mChangeAmount)));
            this.focusOmMarkedCardNumber();
            mCustomerPresenceCheckControl.restart(15);
        }

        if (mOrder.getCustomer() != null && mOrder.getCustomer().getHouseAccount() != null) {
            mCustomerPresenceCheckControl.reset();
            houseAccountRequestCompleted(mOrder.getCustomer(), mOrder.getCustomer().getHouseAccount());
        }
    }

    /**
     * Returns to the default segment and sets ValidateAccount directly, matching the mapping in
     * onFormItemValueChanged even when the segmented control does not exist yet.
     */
    public void reset() {
        if (mSegmentedControlFormItem != null) {
            mSegmentedControlFormItem.setValue(ChangeOperation.AddToExisting);
        }
        mHouseAccountFragment.reset();
        mHouseAccountFragment.setFormMode(HouseAccountFragment.FormMode.ValidateAccount);
    }

    public void focusOmMarkedCardNumber() {
        if (mHouseAccountFragment != null) {
            mHouseAccountFragment.focusOmMarkedCardNumber();
        }
    }

    /**
     * isAddChange is true for the skip path and the timeout, and false when the change was paid to
     * the customer's own house account.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onChangeApplied(boolean isAddChange);
    }

    /**
     * toString returns the title, so anything that renders the options through toString shows
     * these labels.
     */
    public enum ChangeOperation {
        AddToExisting("Add to account"),
        OpenNew("Open new account");

        private String mTitle;

        private ChangeOperation(String title) {
            mTitle = title;
        }

        @Override
        public String toString() {
            return mTitle;
        }
    }

    /**
     * Reads getSubPagesAvailable() on each call, so the count and items follow the list that
     * showPage maintains.
     */
    final class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getSubPagesAvailable().get(position);
        }


        @Override
        public int getCount() {
            return getSubPagesAvailable().size();
        }
    }
}
