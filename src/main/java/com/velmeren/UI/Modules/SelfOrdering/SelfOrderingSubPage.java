/*
 * Helper that self-ordering screens attach to their root view. init wires an optional back button
 * to the listener's onBackNavigation and loads the current company's logo into an optional logo
 * view. The listener is read at click time, so setListener may be called before or after init.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingSubPage {
    public interface EventListener extends ICFragment.EventListener {
        void onBackNavigation();
    }

    private EventListener mListener;
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void init(View root) {
        // A null root leaves nothing wired, so the back button and the logo are both skipped.
        if (root == null) {
            return;
        }

        final View backButton = root.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before a listener is set are ignored.
                    if (mListener != null) {
                        mListener.onBackNavigation();
                    }
                }
            });
        }

        NetworkImageView logoImageView = (NetworkImageView) root.findViewById(R.id.selfOrderingCustomerLogo);
        DBCompany company = DBCompany.currentCompany();
        // The logo loads only when the layout has the logo view and a current company exists.
        if(logoImageView != null && company != null) {
            logoImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            loadImageLogo(company, logoImageView);
        }
    }

    private void loadImageLogo(DBCompany currentCompany, NetworkImageView logoImageView) {
        // Clearing first means a company without an image URL shows no logo, rather than a stale
        // one left from earlier.
        logoImageView.setImageBitmap(null);
        if (currentCompany.imageUrl != null) {
            // The stored URL is converted to its large-image form and fetched with the shared
            // image loader.
            logoImageView.setImageUrl(LocalizationManager.convertToLargeImageUrl(currentCompany.imageUrl), ImageLoadingManager.getImageLoader());
        }
    }
}
