/*
 * Picks a customer through navigation. A tap, when the item is editable and has a navigation
 * fragment, signals start of editing and pushes a customer list that carries a back button and
 * this item's title. Choosing a customer pops the list, sets the value and signals end of editing;
 * the back button pops the list and signals end of editing without changing the value.
 * invalidateView shows the customer's full name or the option_select prompt, and shows the
 * subtitle only while a customer is picked.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * Form item used to pick a customer: a tap pushes the customer list on the navigation fragment,
 * and the picked customer becomes the value, shown by name with an optional subtitle.
 */
public class CustomerPickerItem extends TitleValueFormItem<DBCustomer>
                                implements View.OnClickListener, CustomerListFragment.EventListener {
    private TextView mValueTextView;
    private TextView mSubtitleTextView;
    private String mSubTitle;
    /**
     * Must be set before a tap can open the list; without it, taps do nothing.
     */
    private NavigationFragment mNavigationFragment;

    public CustomerPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_customer_picker;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = (TextView) findViewById(R.id.textViewItemValue);
        mSubtitleTextView = (TextView) findViewById(R.id.subtitleTextView);
        // The whole item is the tap target.
        setClickable(true);
        setOnClickListener(this);
    }

    public void setNavigationFragment(NavigationFragment fragment) {
        mNavigationFragment = fragment;
    }

    /**
     * Shown only while a customer is picked; a null or empty subtitle hides the line.
     */
    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
        invalidateView();
    }

    @Override
    public void invalidate() {
        // A plain view invalidate also refreshes the texts from the value.
        super.invalidate();
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // The text views are null until instanceInitialize finds them, so earlier calls run only
        // the base redraw.
        if (mValueTextView != null) {
            DBCustomer customer = getValue();
            mValueTextView.setText(customer != null ? customer.getFullName() : LocalizationManager.getString(R.string.option_select));
        }

        if (mSubtitleTextView != null) {
            // The subtitle describes the picked customer, so it shows only while one is picked.
            boolean showSubtitle = getValue() != null && !TextUtils.isEmpty(mSubTitle);
            mSubtitleTextView.setText(showSubtitle ? mSubTitle : null);
            mSubtitleTextView.setVisibility(showSubtitle ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A read-only item, or one with no navigation fragment, ignores taps, so no start of
        // editing is signalled.
        if (mNavigationFragment == null || !isInEditableState()) {
            return;
        }

        notifyListenerOfStartEditing();

        MaterialGlyphButton backButton = new MaterialGlyphButton(mNavigationFragment.getActivity(), null, R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping without animation and then ending editing pairs with the start signalled
                // on the tap; the value stays as it was.
                mNavigationFragment.popFragmentAnimated(false);
                notifyListenerOfEndEditing();
            }
        });

        CustomerListFragment customerListFragment = new CustomerListFragment();
        customerListFragment.getNavigationItem().setLeftButton(backButton);
        customerListFragment.getNavigationItem().setTitle(getTitle());
        customerListFragment.setListener(this);
        // Pushed without animation; the pick comes back through onCustomerListCustomerSelected
        // because this item is the list's listener.
        mNavigationFragment.pushFragmentAnimated(customerListFragment, false);
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        // The list is popped before the value is set, so the form is back on screen when it
        // updates.
        mNavigationFragment.popFragmentAnimated(false);
        setValue(customer);
        notifyListenerOfEndEditing();
    }
}
