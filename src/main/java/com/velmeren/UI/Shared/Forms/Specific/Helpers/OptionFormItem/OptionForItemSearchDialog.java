/*
 * Shows a searchable list of options in a popup and reports which one the user picks. Callers set
 * the title, current value, option models and row layout on the popup before its view is created.
 * onCreateView copies those settings into one OptionFormItemSearchFragment, pushes it into a
 * NavigationFragment and places that in the popup's container. The child fragment reports a tapped
 * model through onOptionSelected, which passes it to this popup's listener and dismisses the
 * popup.
 */
package com.velmeren.UI.Shared.Forms.Specific.Helpers.OptionFormItem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class OptionForItemSearchDialog extends PopupFragment implements OptionFormItemSearchFragment.EventListener {

    /**
     * A single child fragment lives as long as the popup and is set up again each time the view is
     * created.
     */
    private final OptionFormItemSearchFragment mInitialFragment = new OptionFormItemSearchFragment();
    private OptionForItemSearchDialog.EventListener mListener;

    private int mSearchItemLayoutRes;
    private String mTitle;
    private Object mValue;
    private List mOptionModels;

    public OptionForItemSearchDialog.EventListener getListener() {
        return mListener;
    }

    public void setListener(OptionForItemSearchDialog.EventListener listener) {
        this.mListener = listener;
    }

    public int getSearchItemLayoutRes() {
        return mSearchItemLayoutRes;
    }

    public void setSearchItemLayoutRes(int mSearchItemLayoutRes) {
        this.mSearchItemLayoutRes = mSearchItemLayoutRes;
    }

    public OptionForItemSearchDialog() {
        setCancelable(true);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public List getOptionModels() {
        return mOptionModels;
    }

    public void setOptionModels(List models) {
        this.mOptionModels = models;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        this.mValue = value;
    }

    /**
     * The popup forwards the selection and closes only when a listener is set; without one, a tap
     * on a row does nothing visible.
     */
    @Override
    public void onOptionSelected(Object model) {
        if (mListener != null) {
            mListener.onOptionSelected(model);
            this.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        // Settings are copied only here, so setters called after the view exists never reach the
        // list fragment.
        mInitialFragment.setListener(this);
        mInitialFragment.setTitle(getTitle());
        mInitialFragment.setValue(getValue());
        mInitialFragment.setOptionModels(getOptionModels());
        mInitialFragment.setSearchItemLayoutRes(getSearchItemLayoutRes());


        // The close button is built in code with a theme attribute style, sits on the left of the
        // navigation bar and dismisses without a selection.
        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mInitialFragment.getNavigationItem().setTitle(R.string.app_general_search);
        mInitialFragment.getNavigationItem().setLeftButton(closeButton);

        // The list fragment is pushed without animation as the root, then the navigation fragment
        // is placed in R.id.container through the child fragment manager.
        navigationFragment.pushFragmentAnimated(mInitialFragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return view;
    }

    /**
     * Gives the PopupFragment base a width fraction of 0.5.
     */
    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    /**
     * Receives the model object exactly as it sits in the option models list.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOptionSelected(Object model);
    }
}
