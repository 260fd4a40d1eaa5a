/*
 * Base screen for a drawer operation. It places a CurrencyDenominationFragment in the left
 * container and a subclass-chosen DrawerFormFragment in the right, then relays each denomination
 * total and breakdown into that form. Subclasses supply the form class, title and initialSetup,
 * and drive a progress dialog through setState. The cancel button reports an unsuccessful finish
 * to the listener. Subclasses report their own outcome through notifyListenerAboutFinish.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Abstract class for Open and Close fragments.
 * Responsible for drawer operations.
 */
public abstract class DrawerOperationFragment extends ICFragment implements CurrencyDenominationFragment.EventListener {

    /**
     * Only Waiting changes the view here: it disables the left navigation button and shows the
     * loading dialog.
     */
    public enum State {
        Default,
        Waiting,
        Inactive,
    }

    public interface EventListener extends ICFragment.EventListener {
        void onDrawerOperationFragmentDidFinish(boolean successful);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private View mLeftContainer;

    private State mState;
    /**
     * Created in onViewCreated, so setLoadingMessage and anything else using the dialog only work
     * after that point.
     */
    protected ProgressDialog mLoadingDialog;
    /**
     * Keeps the resource id of the message last set on the loading dialog.
     */
    protected Integer mLoadingMessage;

    public DrawerFormFragment getOperationFormFragment() { return mOperationFormFragment; }

    private DrawerFormFragment mOperationFormFragment;

    protected State getState() {
        return mState;
    }

    /**
     * Each state change refreshes the view. While the fragment is not resumed the refresh does
     * nothing, and onResume applies the state later.
     */
    protected void setState(State state) {
        mState = state;
        invalidateView();
    }

    protected void setLoadingMessage(int resId) {
        mLoadingMessage = resId;
        mLoadingDialog.setMessage(LocalizationManager.getString(resId));
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.fragment_drawer_operation, container, false);

        mLeftContainer = result.findViewById(R.id.leftContainer);

        // Cancel ends the operation as unsuccessful. It is held in a final local so the phone back
        // arrow can put it back.
        final Button cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(mCancelButtonListener);

        getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        getNavigationItem().setTitle(getTitleId());
        getNavigationItem().setLeftButton(cancelButton);

        CurrencyDenominationFragment denominationFragment = new CurrencyDenominationFragment();
        try {
            // The subclass's form class is built by reflection, and a failure is only logged.
            mOperationFormFragment = getOperationFormFragmentClass().newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            LogManager.log(e);
        }
        // This fragment listens to the denomination list, so its totals reach the form through
        // onDenominationFormDidUpdateTotalAmount.
        denominationFragment.setListener(this);
        getFragmentManager().beginTransaction().replace(R.id.leftContainer, denominationFragment).commit();
        getFragmentManager().beginTransaction().replace(R.id.rightContainer, mOperationFormFragment).commit();

        // On phones the denomination list is opened from a button. Showing the list swaps the left
        // navigation button to a back arrow, which hides the list again and restores cancel.
        if (!ICDevice.isTablet()) {
            Button denominationButton = result.findViewById(R.id.denominationButton);
            denominationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mLeftContainer.setVisibility(View.VISIBLE);

                    Button closeDenominationButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
                    closeDenominationButton.setText(R.string.ic_arrow_back);
                    closeDenominationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mLeftContainer.setVisibility(View.GONE);
                            getNavigationItem().setLeftButton(cancelButton);
                        }
                    });

                    getNavigationItem().setLeftButton(closeDenominationButton);
                }
            });
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingDialog = ICProgressDialog.createDialog(
                LocalizationManager.getString(R.string.loading),
                LocalizationManager.getString(R.string.please_wait), null);
        // initialSetup runs after the loading dialog exists, so subclasses can set its message or
        // enter Waiting there.
        initialSetup();
    }

    @Override
    public void onDenominationFormDidUpdateTotalAmount(Double totalAmount, String denominationDetails) {
        // Total and breakdown are forwarded together, so the form holds values from the same
        // update.
        mOperationFormFragment.setTotalInDrawer(totalAmount);
        mOperationFormFragment.setDrawerDenominations(denominationDetails);
    }

    protected abstract Class<? extends DrawerFormFragment> getOperationFormFragmentClass();
    protected abstract int getTitleId();
    protected abstract void processCashDrawerOperation();
    protected abstract void initialSetup();

    /**
     * Skipped until resumed because it touches the navigation button and the dialog. onResume
     * calls it again.
     */
    private void invalidateView() {
        if (!isResumed()){
            return;
        }

        boolean waiting = getState() == State.Waiting;

        getNavigationItem().getLeftButton().setEnabled(!waiting);
        // Shows the dialog only when it is not already showing, so repeated Waiting states do not
        // show it twice.
        if (waiting && !mLoadingDialog.isShowing()) {
            ICProgressDialog.show(mLoadingDialog);
        }

        // Any other state, including the initial null, dismisses the progress dialog.
        if (!waiting) {
            ICProgressDialog.dismiss();
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    protected void notifyListenerAboutFinish(boolean successful) {
        if (getListener() != null) {
            getListener().onDrawerOperationFragmentDidFinish(successful);
        }
    }

    View.OnClickListener mCancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            notifyListenerAboutFinish(false);
        }
    };
}
