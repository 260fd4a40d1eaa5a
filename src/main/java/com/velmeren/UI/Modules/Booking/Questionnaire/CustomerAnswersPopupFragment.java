/*
 * Shows the questionnaire answers of a booking or of a walk-in check-in in a popup 60% of the
 * display wide and 80% high. onCreateView builds a navigation stack holding one
 * CustomerAnswersFragment whose left button dismisses the popup, loads the answers for whichever
 * record was set, and puts the stack into the popup's container. The check-in wins when both
 * records are set; with neither, the popup dismisses itself.
 */
package com.velmeren.UI.Modules.Booking.Questionnaire;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class CustomerAnswersPopupFragment extends PopupFragment {
    private DBBooking mBooking;
    private DBWalkInCustomer mCheckIn;

    /**
     * Created once with the popup and pushed onto a new navigation fragment in each onCreateView.
     */
    private final CustomerAnswersFragment mCustomerAnswersFragment = new CustomerAnswersFragment();

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    public void setCheckIn(DBWalkInCustomer checkIn) {
        mCheckIn = checkIn;
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_popup, container, false);

        NavigationFragment navFragment = new NavigationFragment();

        FontRobotoMediumGlyphButton leftButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerAnswersPopupFragment.this.dismiss();
            }
        });

        FontRobotoMediumGlyphButton rightButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        // INVISIBLE keeps the button's layout space while showing nothing; only the left button
        // acts.
        rightButton.setVisibility(View.INVISIBLE);

        mCustomerAnswersFragment.getNavigationItem().setTitle(R.string.questionnaire);
        mCustomerAnswersFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mCustomerAnswersFragment.getNavigationItem().setLeftButton(leftButton);
        mCustomerAnswersFragment.getNavigationItem().setRightButton(rightButton);

        navFragment.pushFragmentAnimated(mCustomerAnswersFragment, false);

        // With neither record set the popup is dismissed and the navigation stack is never
        // attached to the container.
        if (mBooking == null && mCheckIn == null) {
            dismiss();
            return view;
        }

        // A walk-in is looked up by its numeric id as text, a booking by its oneServiceUId; the
        // question group is chosen by the same null check.
        String objectId = mCheckIn == null ? mBooking.oneServiceUId : String.valueOf(mCheckIn.id);

        List<DBQuestionnaireAnswer.CustomerAnswer> customerAnswers = DBQuestionnaireAnswer.getCustomerAnswers(
                mCheckIn == null ? DBQuestionnaireQuestion.Group.Booking : DBQuestionnaireQuestion.Group.Walkin,
                objectId,
                false);

        mCustomerAnswersFragment.setCustomerAnswers(customerAnswers);

        // The answers are set before the navigation fragment is attached, so they are in place
        // when the list's adapter first reads them.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navFragment).commit();

        return view;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.6f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }
}
