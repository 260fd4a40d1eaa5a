/*
 * Hosts a web page in a popup whose navigation bar holds close and refresh buttons. The Type enum
 * gives each kind of page a title resource and, for some kinds, a default URL from the web
 * service. setUrl or an overridden getUrl or getTitle takes precedence over those defaults.
 * onCreateView wraps the single InfoWebViewFragment made in the constructor in a
 * NavigationFragment and places it in the layout's container, so the type or URL must be set
 * before the view is created.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InfoWebViewDialog extends PopupFragment {
    /**
     * Created once in the constructor and reused. Subclasses reach it through
     * getInfoWebViewFragment to attach a page listener.
     */
    private InfoWebViewFragment mInfoWebViewFragment;
    private String mTitle;
    private String mUrl;

    public InfoWebViewFragment getInfoWebViewFragment() {
        return mInfoWebViewFragment;
    }

    private Type mType;

    public enum Type {
        Support(R.string.open_support_ticket),
        ReferAndEarn(R.string.info_refer_and_earn),
        ReleaseNotes(R.string.info_release_notes),
        PrivacyPolicy(R.string.privacyPolicy),
        TermsOfUse(R.string.walkin_terms_of_use_title),
        SelfcheckoutHelp(R.string.selfcheckout_help),
        PAXSetupManual(R.string.pinpad_setup_manual),
        LinearTerms(R.string.linear_terms_and_conditions),
        ProductAddEdit(R.string.product_edit),
        ViewWaiver(R.string.view_waiver),
        AppointmentHistory(R.string.appointment_history),
        AddCreditCardOnline(R.string.add_credit_card_online);

        private int mTitleId;

        Type(int titleId) {
            mTitleId = titleId;
        }

        public int getTitleId() {
            return mTitleId;
        }

        /**
         * LinearTerms and ViewWaiver return null, and so do AppointmentHistory and
         * AddCreditCardOnline through the default branch. Those dialogs must get their URL from
         * setUrl or an overridden getUrl.
         */
        public String getUrl() {
            switch (this) {
                case ReferAndEarn:
                    return Webservice.getInstance().getReferUrl();
                case Support:
                    return Webservice.getInstance().getSupportURL();
                case ReleaseNotes:
                    return Webservice.getInstance().getReleaseNotesUrl();
                case PrivacyPolicy:
                    return Webservice.getInstance().getPrivacyPolicyUrl();
                case TermsOfUse:
                    return Webservice.getInstance().getTermsOfUseUrl();
                case SelfcheckoutHelp:
                    return Webservice.getInstance().getSelfCheckoutHelpUrl();
                case PAXSetupManual:
                    return Webservice.getInstance().getPAXSetupManualUrl();
                case ProductAddEdit:
                    return Webservice.getInstance().getProductEditURL();
                case LinearTerms:
                case ViewWaiver:
                default:
                    return null;
            }
        }

        /**
         * Support fills the width and every other type wraps its content. Height is match-parent
         * for all types.
         */
        public int getDialogWidth() {
            if (this == Support) {
                return ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        public int getDialogHeight() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }


    public InfoWebViewDialog() {
        super();

        mInfoWebViewFragment = new InfoWebViewFragment();
        // With cancelling turned off, the close button added in onCreateView is the way to dismiss
        // the popup.
        setCancelable(false);
    }

    public Type getType() {
        return mType;
    }

    public InfoWebViewDialog setType(Type type) {
        mType = type;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public InfoWebViewDialog setUrl(String url) {
        mUrl = url;
        return this;
    }

    /**
     * Sizes the window to wrapped width and full height and returns true. The subclasses in this
     * package return false and give width and height percentages instead.
     */
    @Override
    protected boolean setSpecificSize(Window window) {
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support_dialog, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoWebViewDialog.this.dismiss();
            }
        });

        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_refreshbutton_style);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload does nothing until the fragment's web view exists.
                mInfoWebViewFragment.reload();
            }
        });

        String url = getUrl();
        String title = getTitle();

        // The fragment reads its URL only when it builds its own view, so the URL must be set
        // here, before the fragment is pushed. A null getUrl falls back to the type's URL, which
        // requires mType to be set.
        mInfoWebViewFragment.setUrl(url == null ? mType.getUrl() : url);
        // A null or empty title falls back to the string resource of the type.
        mInfoWebViewFragment.getNavigationItem().setTitle(TextUtils.isEmpty(title) ? LocalizationManager.getString(mType.getTitleId()) : title);
        mInfoWebViewFragment.getNavigationItem().setLeftButton(closeButton);
        mInfoWebViewFragment.getNavigationItem().setRightButton(refreshButton);
        mInfoWebViewFragment.getNavigationItem().setLeftPaddingDimenRes(R.dimen.zero);

        // Pushed without animation as the first page of a new navigation stack.
        navigationFragment.pushFragmentAnimated(mInfoWebViewFragment, false);

        // Placed in the child fragment manager so that the navigation stack belongs to this dialog
        // and goes away with it.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.support_container, navigationFragment)
                .commit();

        return view;
    }
}
