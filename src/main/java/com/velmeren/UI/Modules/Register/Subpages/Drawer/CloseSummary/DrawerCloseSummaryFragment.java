/*
 * Builds a cash drawer close summary from one register record and can hand its form view to the
 * shared printing code. onCreateView binds every row and container, then fills them through
 * modelToForm when a register is already set; setRegister fills them instead when the view already
 * exists, so either call order works. modelToForm writes dates and employees, cash movements,
 * sales totals and per-tender, per-category and per-discount rows, the prepared/printed footer and
 * the company header. It then shows the closing, over/short and left-in-drawer rows only in print
 * mode.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.CloseSummary;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrawerCloseSummaryFragment extends PrintableFormFragment {
    private TextViewFormItem mOpenedDateItem;
    private TextViewFormItem mClosedDateItem;
    private TextViewFormItem mTransactionNumberItem;
    private TextViewFormItem mStartingCashItem;
    private TextViewFormItem mTotalCashSalesItem;
    private TextViewFormItem mCashReturnsItem;
    private TextViewFormItem mDropsItem;
    private TextViewFormItem mPayoutsItem;
    private TextViewFormItem mClosingAmount;
    private TextViewFormItem mShortItem;
    private TextViewFormItem mAmountToBeLeftInDrawerItem;
    private TextViewFormItem mAmountToDepositItem;
    private TextViewFormItem mSalesItem;
    private TextViewFormItem mDiscountsItem;
    private TextViewFormItem mReturnsItem;
    private TextViewFormItem mVoidsItem;
    private TextViewFormItem mGiftCardsSoldItem;
    private TextViewFormItem mSpecialDiscountsItem;
    private TextViewFormItem mNetSalesItem;
    private TextViewFormItem mGratuityItem;
    private TextViewFormItem mTaxItem;
    private TextViewFormItem mTotalTenderedItem;

    private ViewGroup mLeftInDrawerContainer;
    private ViewGroup mTendersBreakdownContainer;
    private ViewGroup mSalesBreakdownContainer;
    private ViewGroup mDiscountsBreakdownContainer;

    private TextView mCompanyNameTextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyAddress2TextView;
    private TextView mCompanyPhoneTextView;
    private TextView mPrintedOnTextView;

    /**
     * Source of every figure on the form; it may arrive before or after the view is inflated.
     */
    private DBCashRegister mRegister;

    @Override
    protected View getPrintableView() {
        return getForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer_close_summary, container, false);

        setForm((Form) view.findViewById(R.id.form));

        mCompanyNameTextView = view.findViewById(R.id.company_name_text_view);
        mCompanyAddress1TextView = view.findViewById(R.id.company_address1_text_view);
        mCompanyAddress2TextView = view.findViewById(R.id.company_address2_text_view);
        mCompanyEmailTextView = view.findViewById(R.id.company_email_text_view);
        mCompanyPhoneTextView = view.findViewById(R.id.company_phone_text_view);

        mOpenedDateItem = view.findViewById(R.id.opened_date_item);
        mClosedDateItem = view.findViewById(R.id.closed_date_item);
        mTransactionNumberItem = view.findViewById(R.id.transaction_number_item);
        mStartingCashItem = view.findViewById(R.id.starting_cash_item);
        mTotalCashSalesItem = view.findViewById(R.id.total_cash_sales_item);
        mCashReturnsItem = view.findViewById(R.id.cash_returns_item);
        mDropsItem = view.findViewById(R.id.drops_item);
        mPayoutsItem = view.findViewById(R.id.payouts_item);
        mClosingAmount = view.findViewById(R.id.closing_amount_item);
        mShortItem = view.findViewById(R.id.short_item);

        mSalesItem = view.findViewById(R.id.sales_item);
        mDiscountsItem = view.findViewById(R.id.discounts_item);
        mReturnsItem = view.findViewById(R.id.returns_item);
        mVoidsItem = view.findViewById(R.id.voids_item);
        mSpecialDiscountsItem = view.findViewById(R.id.special_discounts_item);
        mGiftCardsSoldItem = view.findViewById(R.id.gift_cards_sold_item);
        mNetSalesItem = view.findViewById(R.id.net_sales_item);
        mGratuityItem = view.findViewById(R.id.gratuity_item);
        mTaxItem = view.findViewById(R.id.tax_item);
        mTotalTenderedItem = view.findViewById(R.id.total_tendered_item);
        mAmountToBeLeftInDrawerItem = view.findViewById(R.id.amount_to_be_left_item);
        mAmountToDepositItem = view.findViewById(R.id.amount_to_deposit_item);

        mLeftInDrawerContainer = view.findViewById(R.id.left_in_drawer_container);
        mTendersBreakdownContainer = view.findViewById(R.id.tenders_breakdown_container);
        mSalesBreakdownContainer = view.findViewById(R.id.sales_breakdown_container);
        mDiscountsBreakdownContainer = view.findViewById(R.id.discounts_breakdown_container);

        mPrintedOnTextView = view.findViewById(R.id.printed_on_text_view);

        // The three total rows get a larger bold style so they stand out from the detail rows.
        makeItemBold(mAmountToDepositItem);
        makeItemBold(mNetSalesItem);
        makeItemBold(mTotalTenderedItem);

        // Turns off the form's automatic dividers so the summary reads as a plain list.
        getForm().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        // With no register yet the form stays empty; a later setRegister call fills it because
        // getView() is then non-null.
        if(mRegister == null) {
            return view;
        }

        modelToForm();

        return view;
    }

    /**
     * Styles both the title and the value view of a row and skips whichever one the row does not
     * provide.
     */
    private void makeItemBold(TextViewFormItem item) {
        TextView titleTextView = item.getTitleTextView();
        if (titleTextView != null) {
            // The bold typeface is set after the text appearance so that the style applied here
            // does not replace it.
            titleTextView.setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        TextView valueTextView = item.getValueTextView();
        if (valueTextView != null) {
            valueTextView.setTextAppearance(getActivity(), R.style.ICTheme_Default_TextAppearance_Large);
            valueTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public DBCashRegister getRegister() {
        return mRegister;
    }

    /**
     * Before the view exists only the field is stored, and onCreateView fills the form later;
     * afterwards the form is filled right away.
     */
    public void setRegister(DBCashRegister register) {
        mRegister = register;
        if(getView() != null) {
            modelToForm();
        }
    }

    private void modelToForm() {
        // Both the form and the register are required because every step below writes into
        // inflated views using register data; the form is set in onCreateView, before getView()
        // returns the view, so a register set earlier is applied there.
        if(getForm() == null || getRegister() == null) {
            return;
        }

        // The company can be null, which is handled near the end of this method after the register
        // rows are filled.
        DBCompany company = DBCompany.currentCompany();

        DBCashRegister register = getRegister();

        // A register counts as closed here only when it has a close time; the footer below uses
        // isClosed() instead.
        boolean registerClosed = register.closeDateTime != null;

        DBEmployee openEmployee = register.getEmployee();
        // An open register shows the current user as the closer. A closed register with no close
        // employee falls back to the employee who opened it.
        DBEmployee closeEmployee = registerClosed ? register.getCloseEmployee() : DBEmployee.getCurrentUser();
        if (registerClosed && (closeEmployee == null)) {
            closeEmployee = openEmployee;
        }

        String reportPrintedOnText = DBCashRegister.getFormattedDate(new Date());

        String formattedOpenDate = register.getFormattedOpenDate();
        String formattedCloseDate = register.getFormattedCloseDate();
        mOpenedDateItem.setValue(String.format("%s\nby %s", formattedOpenDate, openEmployee));
        mClosedDateItem.setValue(String.format("%s\nby %s", formattedCloseDate, closeEmployee));

        mTransactionNumberItem.setValue(String.valueOf(register.getOrdersCount()));
        mStartingCashItem.setValue(Money.formatCurrency(register.startUpCash));
        mTotalCashSalesItem.setValue(Money.formatCurrency(register.getCashTendered().doubleValue()));
        // Cash returns, payouts, order discounts and returns are negated so they read as
        // deductions; drops and tenders keep their sign.
        mCashReturnsItem.setValue(Money.formatCurrency(-register.getCashReturns().doubleValue()));
        mDropsItem.setValue(Money.formatCurrency(register.getDrops().doubleValue()));
        mPayoutsItem.setValue(Money.formatCurrency(-register.getPayouts().doubleValue()));
        mClosingAmount.setValue(Money.formatCurrency(register.drawerCount));
        mShortItem.setValue(Money.formatCurrency(register.cashError));
        // The row title follows the sign of the cash error: 5.00 gives the over label, while -3.00
        // or exactly 0 gives the short label.
        mShortItem.setTitle(LocalizationManager.getString(register.cashError > 0 ? R.string.cash_error_over : R.string.cash_error_short));
        mAmountToBeLeftInDrawerItem.setValue(Money.formatCurrency(register.amountLeftInDrawer));
        mAmountToDepositItem.setValue(Money.formatCurrency(register.amountToDeposit));

        mSalesItem.setValue(Money.formatCurrency(register.getSalesSubTotal().doubleValue()));
        mDiscountsItem.setValue(Money.formatCurrency(-register.getOrdersDiscount().doubleValue()));
        mReturnsItem.setValue(Money.formatCurrency(-register.getReturnsSubTotal().doubleValue()));
        mNetSalesItem.setValue(Money.formatCurrency(register.getNetSales().doubleValue()));
        mGratuityItem.setValue(Money.formatCurrency(register.getOrdersTips().doubleValue()));
        mTaxItem.setValue(Money.formatCurrency(register.getOrdersTax().doubleValue()));

        // The count is appended to the title already on the row, so a title T with 3 voids becomes
        // "T (3)". The Locale.US format keeps the digits in ASCII.
        mVoidsItem.setTitle(String.format(Locale.US, "%s (%s)", mVoidsItem.getTitle(), String.valueOf(register.getVoidsCount())));
        mVoidsItem.setValue(Money.formatCurrency(register.getVoidsAmount()));
        mGiftCardsSoldItem.setTitle(String.format(Locale.US, "%s (%s)", mGiftCardsSoldItem.getTitle(), String.valueOf(register.getGiftCardsCount())));
        mGiftCardsSoldItem.setValue(Money.formatCurrency(register.getGiftCardsAmount()));
        mSpecialDiscountsItem.setTitle(String.format(Locale.US, "%s (%s)", mSpecialDiscountsItem.getTitle(), String.valueOf(register.getSpecialDiscountsCount())));
        mSpecialDiscountsItem.setValue(Money.formatCurrency(register.getSpecialDiscountsAmount()));

        mTotalTenderedItem.setValue(Money.formatCurrency(register.getTotalTendered().doubleValue()));

        List<DBCashRegister.TendersBreakdownItem> tendersBreakdown = register.getTendersBreakdown();
        List<DBCashRegister.SalesBreakdownItem> salesBreakdown = register.getSalesBreakdown();
        List<DBCashRegister.DiscountsBreakdownItem> discountsBreakdown = register.getDiscountsBreakdown();

        // One parameter object is shared by all generated rows: full width, with height fitted to
        // the content.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // A section with no data is removed from the form; the loop that follows then runs zero
        // times.
        if (tendersBreakdown.isEmpty()) {
            getForm().removeView(mTendersBreakdownContainer);
        }
        for (DBCashRegister.TendersBreakdownItem item: tendersBreakdown) {
            // The anonymous subclass only swaps in the compact drawer-summary row layout; each
            // breakdown loop below builds rows the same way.
            TextViewFormItem formItem = new TextViewFormItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            // Each generated row gets a unique id so it does not clash with ids inflated from the
            // layout.
            formItem.setId(View.generateViewId());
            // A custom payment method name wins over the generic method when one is present.
            formItem.setTitle(TextUtils.isEmpty(item.customPaymentMethodName)
                    ? item.paymentMethod
                    : item.customPaymentMethodName);
            formItem.setValue(Money.formatCurrency(item.amount));
            // Each new row goes just before the container's current last child. With 2 children
            // the index is 1, so rows keep list order and sit above the container's final view.
            mTendersBreakdownContainer.addView(formItem, mTendersBreakdownContainer.getChildCount() - 1, layoutParams);
        }

        // The sales section is kept when there are voids or gift cards even with no category rows,
        // because those two rows belong to it.
        if (salesBreakdown.isEmpty() && register.getVoidsCount() == 0 && register.getGiftCardsCount() == 0) {
            getForm().removeView(mSalesBreakdownContainer);
        }
        for (DBCashRegister.SalesBreakdownItem item: salesBreakdown) {
            TextViewFormItem formItem = new TextViewFormItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            formItem.setId(View.generateViewId());
            formItem.setTitle(item.categoryName);
            formItem.setValue(Money.formatCurrency(item.netAmount));
            mSalesBreakdownContainer.addView(formItem, mSalesBreakdownContainer.getChildCount() - 1, layoutParams);
        }

        // Likewise the discounts section stays while special discounts exist, since that row lives
        // there.
        if (discountsBreakdown.isEmpty() && register.getSpecialDiscountsCount() == 0) {
            getForm().removeView(mDiscountsBreakdownContainer);
        }
        for (DBCashRegister.DiscountsBreakdownItem item: discountsBreakdown) {
            TextViewFormItem formItem = new TextViewFormItem(getActivity(), null) {
                @Override
                protected int getLayoutResourceId() {
                    return R.layout.form_item_text_view_drawer_summary;
                }
            };
            formItem.setId(View.generateViewId());
            formItem.setTitle(item.discountName);
            formItem.setValue(Money.formatCurrency(item.amount));
            mDiscountsBreakdownContainer.addView(formItem, mDiscountsBreakdownContainer.getChildCount() - 1, layoutParams);
        }

        // The prepared-on date is the close date when one exists; otherwise it is the current
        // time.
        String printedOnText = LocalizationManager.getString(
                R.string.prepared_on,
                formattedCloseDate != null ? formattedCloseDate : reportPrintedOnText);

        // A second printed-on line is added only when the close date text differs from now. For an
        // open register the close date is null, so only the prepared-on line appears.
        if (formattedCloseDate != null && !formattedCloseDate.equals(reportPrintedOnText)) {
            printedOnText += "\n\n" + LocalizationManager.getString(R.string.printed_on, reportPrintedOnText);
        }

        String deviceName = register.getDeviceName();
        // The device name is appended only for a closed register that has a non-empty name.
        if (register.isClosed() && !TextUtils.isEmpty(deviceName)) {
            printedOnText += "\n\n" + deviceName;
        }

        mPrintedOnTextView.setText(printedOnText);

        // With no current company the method returns here, leaving the header texts and the
        // print-mode visibility below as they were.
        if (company == null) {
            return;
        }

        DBStateProvince state = company.getState();

        // Missing city, state or zip pieces become empty strings, so the second address line omits
        // them instead of printing them.
        String cityWithComa = company.city != null ? company.city + ", " : "";
        String stateAbbreviation = (state == null || state.abbreviation == null) ? "" : state.abbreviation;
        String zip = company.zip != null ? company.zip : "";

        mCompanyNameTextView.setText(company.name);
        mCompanyAddress1TextView.setText(company.address);
        mCompanyAddress2TextView.setText(
                String.format("%s%s%s", cityWithComa, stateAbbreviation, zip));
        mCompanyEmailTextView.setText(company.adminEmail);
        mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

        // Screen mode hides the closing count, the over/short row and the left-in-drawer block;
        // print mode shows them.
        boolean isPrintMode = isPrintMode();

        // The closed date row needs both print mode and a close time on the register.
        mClosedDateItem.setHidden(!isPrintMode || !registerClosed);
        mClosingAmount.setHidden(!isPrintMode);
        mShortItem.setHidden(!isPrintMode);
        mLeftInDrawerContainer.setVisibility(isPrintMode ? View.VISIBLE : View.GONE);
    }
}
