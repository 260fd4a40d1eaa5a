/*
 * Shows SplitBillFragment full screen inside a NavigationFragment, with Cancel on the left and
 * Save or Done on the right. Save becomes visible only when the fragment reports enough filled
 * bills; once the order is split, Done takes its place. Bill-split and all-paid events pass on to
 * mEventListener, and a reset only switches the right button. setOrder must run before the view is
 * created, because onCreateView reads the order reference for the title.
 */
package com.velmeren.UI.Modules.Restaurant.SplitBill;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SplitBillPopup extends PopupFragment implements SplitBillFragment.EventListener {
    /**
     * Created with the popup, so setOrder can pass the order along before any view exists.
     */
    private final SplitBillFragment mSplitBillFragment = new SplitBillFragment();
    private DBOrder mOrder;
    private Button mSaveButton, mDoneButton;
    private EventListener mEventListener;

    public void setOrder(DBOrder order) {
        mOrder = order;
        mSplitBillFragment.setOrder(order);
        invalidateView();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setEventListener(EventListener mEventListener) {
        this.mEventListener = mEventListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host_view, container, false);
        NavigationFragment navigationFragment = new NavigationFragment();
        navigationFragment.pushFragmentAnimated(mSplitBillFragment, false);

        Button cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setTextColor(getResources().getColor(R.color.ic_theme_default_text_color));
        cancelButton.setText(R.string.action_cancel);
        cancelButton.setBackground(null);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the popup without calling saveSplit.
                dismiss();
            }
        });

        mSaveButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mSaveButton.setText(R.string.action_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // saveSplit does nothing with fewer than two filled bills, and Save then stays as
                // the right button.
                mSplitBillFragment.saveSplit();
                invalidateView();
            }
        });
        // Hidden until the fragment calls onShowSaveButton(true).
        mSaveButton.setVisibility(View.GONE);

        mDoneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mDoneButton.setText(R.string.action_done);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Sends Save visibility and split, paid and reset events from the fragment to this popup.
        mSplitBillFragment.setListener(this);

        mSplitBillFragment.getNavigationItem().setLeftButton(cancelButton);
        mSplitBillFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        String titlePrefix = LocalizationManager.getString(R.string.order_split_bill);
        // Requires a set order; when the order has a reference, it is added to the title after " -
        // ".
        String orderReference = mOrder.getOrderReference();
        if (orderReference != null) {
            titlePrefix += String.format(" - %s", orderReference);
        }
        mSplitBillFragment.getNavigationItem().setTitle(titlePrefix);

        getChildFragmentManager().beginTransaction().replace(R.id.content_container, navigationFragment).commit();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless full-screen style; setSpecificSize also stretches the window to match its
        // parent.
        setStyle(STYLE_NO_FRAME, R.style.ICTheme_FullScreen_Dialog);
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return true;
    }

    @Override
    public void onShowSaveButton(boolean show) {
        mSaveButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        Button rightButton = null;
        if (mOrder != null) {
            // A split order gets Done and an unsplit one gets Save, which may still be hidden;
            // with no order there is no right button.
            rightButton = mOrder.isSplit ? mDoneButton : mSaveButton;
        }
        mSplitBillFragment.getNavigationItem().setRightButton(rightButton);
    }

    @Override
    public void onBillSplit() {
        if (mEventListener != null) {
            mEventListener.onBillSplit();
        }
    }

    @Override
    public void onAllBillsPaid() {
        if (mEventListener != null) {
            mEventListener.onAllBillsPaid();
        }
    }

    @Override
    public void onSplitReset(){
        // After a reset the order is no longer split, so the right button returns to Save.
        invalidateView();
    }

    public interface EventListener {
        void onBillSplit();
        void onAllBillsPaid();
    }
}
