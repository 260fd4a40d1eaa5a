/*
 * Hosts DateFilterFragment inside a navigation stack in a popup with Cancel and Done buttons in
 * its navigation bar. Cancel only dismisses. Done checks the form and, if it passes, hands the
 * fragment's DateFilter to the listener and dismisses. The setters forward to the inner fragment,
 * which is created with the popup, so they can be called before it is shown.
 */
package com.velmeren.UI.Shared.Components.DateFilter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class DateFilterPopup extends PopupFragment {
    /**
     * Created at construction time so setDateFilter and setDateFilterTypes work before
     * onCreateView.
     */
    private DateFilterFragment mDateFilterFragment = new DateFilterFragment();

    //event listener
    private EventListener mListener;
    public EventListener getListener() {
        return mListener;
    }
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout containerView = new FrameLayout(getActivity());
        // The container needs an id because the child transaction below places the navigation
        // fragment into it by id.
        containerView.setId(View.generateViewId());

        NavigationFragment navigationFragment = new NavigationFragment();
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(
                getActivity(), null, R.attr.ic_theme_cancelbutton_style
        );

        Button doneButton = new Button(
                getActivity(), null, R.attr.ic_theme_navigationdonebutton_style
        );

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check leaves the popup open with the invalid dates marked, and the
                // listener is not told.
                if (!mDateFilterFragment.validateItemValues()) {
                    return;
                }

                notifyListenerDateFilterSelected(mDateFilterFragment.getDateFilter());
                dismiss();
            }
        });

        // The buttons are attached through the inner fragment's navigation item, so they show in
        // the bar above the form.
        mDateFilterFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mDateFilterFragment.getNavigationItem().setTitle(R.string.orders_filter_by_date_title);
        mDateFilterFragment.getNavigationItem().setLeftButton(cancelButton);
        mDateFilterFragment.getNavigationItem().setRightButton(doneButton);

        // Pushed with no animation so the form is already in place when the popup opens.
        navigationFragment.pushFragmentAnimated(mDateFilterFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(containerView.getId(), navigationFragment)
                .commit();

        return containerView;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // Sizes the popup window to its content in both directions.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    private void notifyListenerDateFilterSelected(DateFilterFragment.DateFilter dateFilter) {
        if (getListener() != null) {
            getListener().onOrdersDateFilterSelected(dateFilter);
        }
    }

    public void setDateFilterTypes(List<DateFilterFragment.DateFilterType> dateFilterTypes) {
        mDateFilterFragment.setDateFilterTypes(dateFilterTypes);
    }

    /**
     * Forwarded as is; the inner fragment edits this same object.
     */
    public void setDateFilter(DateFilterFragment.DateFilter dateFilter) {
        mDateFilterFragment.setDateFilter(dateFilter);
    }

    public interface EventListener {
        void onOrdersDateFilterSelected(DateFilterFragment.DateFilter dateFilter);
    }
}
