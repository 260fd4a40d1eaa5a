/*
 * Hosts the age-verification form in a fixed-size popup and feeds it driver license data that
 * arrives as key events. Every key passes through onKeyEvent, which collects the events of the
 * current scan and puts the form into progress mode once they look like an AAMVA file.
 * onKeyInputCompleted then decodes the scan and hands the result to the form. The form's Accept or
 * Decline becomes a success or error on the caller's callback, after which the popup dismisses
 * itself.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.app.FragmentManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.KeyInputReadyPopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;

public class AgeVerificationPopupFragment extends KeyInputReadyPopupFragment implements
        AgeVerificationFragment.EventListener, KeyInputReadyFrameLayout.KeyInputListener {

    /**
     * Receives the verification info on Accept or an exception on Decline; it may be null.
     */
    private Callback<DBOrder.AgeVerificationInfo> mCallback;
    private final AgeVerificationFragment mAgeVerificationFragment;
    /**
     * Key events of the scan in progress, cleared when a key arrives with an empty buffer.
     */
    private ArrayList<KeyEvent> mKeyEvents = new ArrayList<>();

    /**
     * Does nothing without a fragment manager; a null restriction falls back to 21 in
     * setAgeRestriction.
     */
    public static void show(FragmentManager fragmentManager, Integer ageRestriction, Callback<DBOrder.AgeVerificationInfo> callback) {
        if (fragmentManager == null) {
            return;
        }
        AgeVerificationPopupFragment fragment = new AgeVerificationPopupFragment();
        fragment.setAgeRestriction(ageRestriction);
        fragment.setCallback(callback);
        fragment.show(fragmentManager, LocalizationManager.getString(R.string.age_verification));
    }

    public AgeVerificationPopupFragment() {
        mAgeVerificationFragment = new AgeVerificationFragment();
    }

    /**
     * Null means no explicit restriction: the check still uses 21 but keeps the generic title,
     * while any given value gets the "required" title. This must run before the child view is
     * created, because the child caches its minimum birth date then.
     */
    public void setAgeRestriction(Integer ageRestriction) {
        int titleResource = R.string.age_verification;
        if (ageRestriction == null) {
            ageRestriction = 21;
        } else {
            titleResource = R.string.age_verification_required;
        }
        mAgeVerificationFragment.setAgeRestriction(ageRestriction);
        mAgeVerificationFragment.getNavigationItem().setTitle(titleResource);
    }

    public Callback<DBOrder.AgeVerificationInfo> getCallback() {
        return mCallback;
    }

    public void setCallback(Callback<DBOrder.AgeVerificationInfo> callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
        keyInputHandler.setHandleKeyEvents(true);
        // Every key is passed to this listener, with no terminating key code configured.
        keyInputHandler.setTerminatingKeyCode(null);
        keyInputHandler.setKeyInputListener(this);

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgeVerificationPopupFragment.this.dismissAllowingStateLoss();
            }
        });
        // Closing with this button dismisses the popup without calling the callback.
        mAgeVerificationFragment.getNavigationItem().setLeftButton(closeButton);
        mAgeVerificationFragment.setListener(this);

        NavigationFragment navigationFragment = new NavigationFragment();
        // Pushing the form into a navigation container shows the title and left button set on its
        // navigation item.
        navigationFragment.pushFragmentAnimated(mAgeVerificationFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, navigationFragment)
                .commit();

        return view;
    }

    @Override
    public void onAgeVerificationAccepted(DBOrder.AgeVerificationInfo verificationInfo) {
        if (getCallback() != null) {
            getCallback().onSuccess(verificationInfo);
        }
        dismiss();
    }

    @Override
    public void onAgeVerificationRejected() {
        if (getCallback() != null) {
            getCallback().onError(new Exception("Age verification rejected."));
        }
        dismiss();
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        Resources resources = getActivity().getResources();
        window.setLayout(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 550, resources.getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 700, resources.getDisplayMetrics()));
        return true;
    }

    // region KeyInputReadyFrameLayout.KeyInputListener methods
    @Override
    public void onKeyInputCompleted(String keyInputBuffer) {
        // Ends progress mode first, even for an empty buffer, so the form's status glyph comes
        // back.
        mAgeVerificationFragment.showProgress(false);
        if (TextUtils.isEmpty(keyInputBuffer)) {
            return;
        }
        // Production logs only the buffer length, which keeps license data out of the logs.
        if (Settings.isProduction()) {
            LogManager.log("Key input completed, events count: %s, buffer length: %s ",
                    mKeyEvents.size(), keyInputBuffer.length());
        } else {
            LogManager.log("Key input completed, events count: %s, buffer: %s ",
                    mKeyEvents.size(), keyInputBuffer);
        }
        AamvaDocumentDecoder decoder = new AamvaDocumentDecoder();
        // Input containing the AAMVA file-type marker is parsed from the raw key events collected
        // in onKeyEvent; any other input is parsed from the text buffer.
        AamvaDocumentDecoder.DriverLicense licenseInfo = keyInputBuffer.contains(AamvaDocumentDecoder.AAMVA_FILETYPE) ?
                decoder.parse(mKeyEvents) :
                decoder.parse(keyInputBuffer);
        mAgeVerificationFragment.onDriverLicenseDecoded(licenseInfo);
    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent, String keyInputBuffer) {
        // An empty buffer marks the first key of new input, so the events from the previous scan
        // are dropped.
        if (keyInputBuffer.isEmpty()) {
            mKeyEvents.clear();
        }
        // Save the key events for parsing; Ctrl and Shift keys are not needed to parse the data.
        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_CTRL_LEFT &&
                keyEvent.getKeyCode() != KeyEvent.KEYCODE_SHIFT_LEFT) {
            mKeyEvents.add(keyEvent);
        }
        AamvaDocumentDecoder decoder = new AamvaDocumentDecoder();
        // Each key rechecks the whole collected list with a fresh decoder and returns true as soon
        // as the list is parsable.
        if (decoder.isParsable(mKeyEvents)) {
            // the collected events can already be parsed
            return true;
        }
        if (decoder.isAamvaFileType(mKeyEvents)) {
            mAgeVerificationFragment.showProgress(true);
        }
        // Otherwise Enter returns true only while the collected events are not in a compliant
        // encoding; all other keys return false.
        return !decoder.isCompliantEncoding(mKeyEvents) && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
    }
    // endregion
}
