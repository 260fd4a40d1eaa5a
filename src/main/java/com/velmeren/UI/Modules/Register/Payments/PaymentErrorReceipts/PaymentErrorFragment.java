/*
 * Lays out a printable receipt for a payment error: a header with the current company's name,
 * address, email, phone and optional logo, followed by the error lines. onCreateView inflates the
 * layout, caches the views and fills them through invalidateView. Error details set by the owning
 * dialog must therefore be in place before the view is created. The printed view is the fragment's
 * own root view, and print mode is always on.
 */
package com.velmeren.UI.Modules.Register.Payments.PaymentErrorReceipts;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Devices.Printer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class PaymentErrorFragment extends PrintableFormFragment {

    /**
     * Starts as an empty list, so the description is built from an empty list when setErrorDetails
     * is never called.
     */
    private List<String> mErrorDetails = new ArrayList<>();
    private NetworkImageView mImageView;
    private TextView mCompanyNameTextView;
    private TextView mCompanyAddress1TextView;
    private TextView mCompanyEmailTextView;
    private TextView mCompanyPhoneTextView;
    private TextView mDescriptionTextView;

    @Override
    public void setPrinters(List<Printer> printers) {
        mPrinters = printers;
    }

    public void setErrorDetails(List<String> errorDetails) {
        mErrorDetails = errorDetails;
    }

    @Override
    protected View getPrintableView() {
        return getView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_error, container, false);
        mImageView = (NetworkImageView)view.findViewById(R.id.image_view);
        mCompanyNameTextView = (TextView)view.findViewById(R.id.companyNameTextView);
        mCompanyAddress1TextView = (TextView)view.findViewById(R.id.companyAddressTextView);
        mCompanyEmailTextView = (TextView)view.findViewById(R.id.companyEmailTextView);
        mCompanyPhoneTextView = (TextView)view.findViewById(R.id.companyPhoneTextView);
        mDescriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);

        invalidateView();

        return view;
    }

    private void invalidateView() {
        DBCompany company = DBCompany.currentCompany();
        // Returning here also skips the error description, leaving every field as the layout
        // defines it.
        if (company == null) {
            return;
        }
        DBStateProvince state = company.getState();
        // Missing parts become empty strings and drop out of the address; e.g. city "Springfield",
        // no state and zip "12345" give "Springfield, 12345".
        String city = company.city != null ? company.city + ", " : "";
        String stateName = (state != null && state.abbreviation != null ? state.abbreviation : "");
        String zip = (company.zip != null ? company.zip : "");

        // A street address, when present, goes on its own line above city, state and zip.
        String companyAddress = TextUtils.isEmpty(company.address) ?
                String.format("%s%s%s", city, stateName, zip) :
                String.format("%s\n%s%s%s", company.address, city, stateName, zip);
        // A non-empty receiptAddress replaces the built address entirely.
        if (!TextUtils.isEmpty(company.receiptAddress)) {
            companyAddress = company.receiptAddress;
        }

        mCompanyNameTextView.setText(company.name);
        mCompanyAddress1TextView.setText(companyAddress);
        mCompanyEmailTextView.setText(company.adminEmail);
        mCompanyPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));

        // The logo stays hidden unless a bitmap actually arrives; the listener shows it only for a
        // non-null bitmap, and a load error leaves it hidden.
        mImageView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(company.getReceiptLogoUrl())) {
            ImageLoader loader = ImageLoadingManager.getImageLoader();
            loader.get(company.getReceiptLogoUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        mImageView.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            // The NetworkImageView draws from the same URL and loader, while the listener above
            // only controls visibility.
            mImageView.setImageUrl(company.getReceiptLogoUrl(), loader);
        }

        // Lines are joined with HTML breaks and parsed by Html.fromHtml, so each detail shows on
        // its own line and any markup inside a detail is rendered.
        Spanned desc = Html.fromHtml(ListHelper.join(mErrorDetails, "<br/>"));
        mDescriptionTextView.setText(desc);
    }

    @Override
    protected boolean isPrintMode() {
        return true;
    }
}
