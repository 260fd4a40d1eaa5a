/*
 * Self-checkout start screen that turns button presses and house-account popup results into calls
 * on the parent listener. The start button goes straight to the listener, while the exit and
 * service-menu buttons feed their clicks through two MultiClickDetector instances whose callbacks
 * notify the parent. The help button opens a help web view dialog. As listener for the
 * house-account options window, it opens a HouseAccountPopupFragment in the form mode matching the
 * pressed option and passes that popup's item and payment-method requests on to the parent.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.Shared.Components.MultiClickDetector;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class StartFragment extends ICFragment implements View.OnClickListener, HouseAccountOptionsPopUpWindow.EventListener, HouseAccountPopupFragment.EventListener {

    /**
     * Hidden when the options popup window is dismissed.
     */
    private View popupBackgroundView;
    private HouseAccountOptionsPopUpWindow houseAccountOptionsPopUpWindow;
    /**
     * Holds the latest house-account popup; each showHouseAccountForm call replaces it.
     */
    private HouseAccountPopupFragment mHouseAccountOperationFragment;

    private Button mStartButton;
    private Button mHelpButton;
    private Button mExitButton;
    private Button mServiceMenuButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selfcheckout_start, container, false);

        this.popupBackgroundView = view.findViewById(R.id.popupBackground);

        this.mStartButton = view.findViewById(R.id.startButton);
        this.mStartButton.setOnClickListener(this);

        this.mHelpButton = view.findViewById(R.id.help_button);
        // The dialog is shown on this fragment's own fragment manager, tagged with the help type's
        // name.
        this.mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoWebViewDialog.Type type = InfoWebViewDialog.Type.SelfcheckoutHelp;
                new InfoWebViewDialog().setType(type)
                        .show(StartFragment.this.getFragmentManager(), type.name());
            }
        });

        this.mExitButton = view.findViewById(R.id.exitButton);
        // Clicks are counted by the detector rather than handled here, so one press alone does not
        // reach the listener.
        this.mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mExitMenuButtonClicksDetector.onClickEvent();
            }
        });

        this.mServiceMenuButton = view.findViewById(R.id.serviceMenuButton);
        this.mServiceMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mServiceMenuButtonClicksDetector.onClickEvent();
            }
        });

        return view;
    }

    /**
     * Created as a field initializer when the fragment is constructed, so it exists before
     * onCreateView wires the button to it; built with 5, and its callback notifies the parent only
     * if that parent implements EventListener.
     */
    private final MultiClickDetector mServiceMenuButtonClicksDetector = new MultiClickDetector(5, new MultiClickDetector.ClicksListener() {
        @Override
        public void onClicks() {
            if (getListener() != null &&
                    getListener() instanceof StartFragment.EventListener) {
                EventListener listener = (EventListener) getListener();
                listener.onServiceMenuButtonPressed();
            }
        }
    });

    /**
     * Same pattern as the service-menu detector, built with 3, and ends in onExitButtonPressed.
     */
    private final MultiClickDetector mExitMenuButtonClicksDetector = new MultiClickDetector(3, new MultiClickDetector.ClicksListener() {
        @Override
        public void onClicks() {
            if (getListener() != null &&
                    getListener() instanceof StartFragment.EventListener) {
                EventListener listener = (EventListener) getListener();
                listener.onExitButtonPressed();
            }
        }
    });


    /**
     * Every house-account option runs through here: a new popup gets the mode and this fragment as
     * its listener before PopupFragment.show displays it, so its results come back to the methods
     * below.
     */
    private void showHouseAccountForm(HouseAccountFragment.FormMode formMode) {
        this.mHouseAccountOperationFragment = new HouseAccountPopupFragment();
        this.mHouseAccountOperationFragment.setFormMode(formMode);
        this.mHouseAccountOperationFragment.setListener(this);
        PopupFragment.show(this.getFragmentManager(), this.mHouseAccountOperationFragment);
    }

    @Override
    public void onClick(View v) {
        if (getListener() != null &&
                getListener() instanceof StartFragment.EventListener) {
            EventListener listener = (EventListener) getListener();
            listener.onStartButtonPressed();
        }
    }

    @Override
    public void onPopUpWindowDismiss(PopupWindow popupWindow) {
        popupBackgroundView.setVisibility(View.GONE);
    }

    @Override
    public void onOpenButtonPressed() {
        this.showHouseAccountForm(HouseAccountFragment.FormMode.CreateAccount);
    }

    @Override
    public void onUpdateButtonPressed() {
        this.showHouseAccountForm(HouseAccountFragment.FormMode.ValidateAccount);
    }

    @Override
    public void onLoadButtonPressed() {
        this.showHouseAccountForm(HouseAccountFragment.FormMode.LoadMoney);
    }

    @Override
    public void onCheckButtonPressed() {
        this.showHouseAccountForm(HouseAccountFragment.FormMode.CheckBalance);
    }

    @Override
    public void onChangePinButtonPressed() {
        this.showHouseAccountForm(HouseAccountFragment.FormMode.UpdatePin);
    }

    @Override
    public void onForgotButtonPressed() {
        this.showHouseAccountForm(HouseAccountFragment.FormMode.ResetPin);
    }

    @Override
    public void onHouseAccountRequestCompleted(DBCustomer customer, DBGiftCard giftCard) {
        // Does nothing
    }

    @Override
    public void onHouseAccountItemInsertRequested(DBCustomer customer, DBOrderItem orderItem) {
        if (getListener() != null) {
            ((EventListener) getListener()).onHouseAccountItemInsertRequested(customer, orderItem);
        }
    }

    @Override
    public void onHouseAccountPaymentMethodSelected(PaymentMethod paymentMethod, DBOrderItem orderItem) {
        if (getListener() != null) {
            ((EventListener) getListener()).onHouseAccountPaymentMethodSelected(paymentMethod, orderItem);
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        void onSearchTextEntered(String searchText);
        void onStartButtonPressed();
        void onServiceMenuButtonPressed();
        void onExitButtonPressed();
        void onHouseAccountItemInsertRequested(DBCustomer constumer, DBOrderItem item);
        void onHouseAccountPaymentMethodSelected(PaymentMethod paymentMethod, DBOrderItem orderItem);
    }
}
