/*
 * Shows the current company's card: a logo image with an initials placeholder, its name, formatted
 * phone, admin email and a three-line address. The layout is inflated once in the constructor and
 * its child views are kept in fields, so setCompany can be called any number of times to refill
 * them from a DBCompany.
 */
package com.velmeren.UI.Modules.Settings.Master;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;

public class CompanyInfoView extends FrameLayout
{
    private ImageTextPlaceholderView mImageView;
    private TextView mNameTextView;
    private TextView mPhoneTextView;
    private TextView mEmailTextView;
    private TextView mAddressTextView;

    public CompanyInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize();
    }

    /**
     * Inflates the layout with this view as the attached root, so the findViewById calls below
     * search the inflated children; run before the inflate, they would find nothing.
     */
    private void instanceInitialize() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_company_info, this, true);

        mImageView = (ImageTextPlaceholderView) findViewById(R.id.image);
        mNameTextView = (TextView) findViewById(R.id.name_text_view);
        mPhoneTextView = (TextView) findViewById(R.id.phone_text_view);
        mEmailTextView = (TextView) findViewById(R.id.email_text_view);
        mAddressTextView = (TextView) findViewById(R.id.address_text_view);

        mImageView.setPlaceholderTextSize(60);
    }

    public void setCompany(DBCompany company) {
        fillWithCompany(company);
    }

    private void fillWithCompany(DBCompany company) {
        // A null company leaves whatever was shown before in place.
        if(company == null) {
            return;
        }

        DBCountry country = company.getCountry();
        DBStateProvince state = company.getState();
        String countryName = country == null ? "" : country.name;
        String stateName = state != null ? state.name : "";

        // Builds street, then city, state and zip, then country. With no state or country their
        // parts become empty, so the middle line reads city, two spaces, zip.
        String addressString = String.format("%s\n%s %s %s\n%s",
                company.address, company.city, stateName, company.zip, countryName);

        mNameTextView.setText(company.name);
        mPhoneTextView.setText(LocalizationManager.formatPhoneNumber(company.phone));
        mEmailTextView.setText(company.adminEmail);
        mAddressTextView.setText(addressString);

        // Clears the previous image first; without this, a company with no imageUrl would keep
        // showing the last company's logo when the view is refilled.
        mImageView.getImageView().setImageUrl(null, null);
        if(company.imageUrl != null) {
            mImageView.getImageView().setImageUrl(company.imageUrl, ImageLoadingManager.getImageLoader());
        }
        mImageView.setPlaceholderText(company.getInitials());
    }
}
