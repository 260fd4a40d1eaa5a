/*
 * Shows a titleless dialog, 40% of the screen wide, that hosts a split-commission editor inside a
 * navigation stack. The show overload stores the salesperson, salesperson list, current split map
 * and a listener, then shows the dialog. onCreateView passes those stored values to the inner
 * fragment and puts Cancel and Done buttons in its navigation bar. Done copies the form into the
 * fragment's model and hands the resulting map to the listener before dismissing. Cancel dismisses
 * without calling the listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.app.Dialog;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.HashMap;
import java.util.List;

public class SplitCommissionDialog extends ICDialogFragment implements ICFragment.EventListener {
    public interface CustomAttributesListener {
        /**
         * Called only from Done, with the map read from the split commission fragment after
         * formToModel.
         */
        void setCustomAttributes(HashMap<Integer, Integer> splitCommissionMap);
    }

    private CustomAttributesListener mListener;

    public CustomAttributesListener getListener() {
        return mListener;
    }

    public void setListener(CustomAttributesListener listener) {
        this.mListener = listener;
    }

    /**
     * Stored by reference as given and handed to the fragment when the view is created.
     */
    private HashMap<Integer, Integer> mSplitCommissionMap;
    public HashMap<Integer, Integer> getSplitCommissionMap() {
        return mSplitCommissionMap;
    }
    public void setSplitCommissionMap(HashMap<Integer, Integer> splitCommissionMap) {
        mSplitCommissionMap = splitCommissionMap;
    }

    private List<DBEmployee> salesPersonList;
    public List<DBEmployee> getSalesPersonList() {
        return salesPersonList;
    }
    public void setSalesPersonList(List<DBEmployee> salesPersonList) {
        this.salesPersonList = salesPersonList;
    }

    private DBEmployee mSalesPerson;
    public DBEmployee getSalesPerson() {
        return mSalesPerson;
    }
    public void setSalesPerson(DBEmployee salesPerson) {
        this.mSalesPerson = salesPerson;
    }

    /**
     * One fragment per dialog instance, reused each time onCreateView runs, so its form state
     * carries over between view creations.
     */
    private final SplitCommissionFragment mSplitCommissionFragment = new SplitCommissionFragment();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, which is why this happens
        // right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // Code to control the size of the dialog
    @Override
    public void onStart() {
        super.onStart();

        // The dialog and its window exist by onStart, so sizing is applied here after
        // super.onStart.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Set the width of the dialog proportional to 40% of the screen width
        params.width = (int)(displayMetrics.widthPixels * 0.4);

        // Only the width is fixed. For example, a 1280 px wide display gives a 512 px dialog, and
        // the height follows the content.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    public void show(FragmentManager fragmentManager, DBEmployee salesPerson, List<DBEmployee> salesPersonList,
               HashMap<Integer,Integer> splitCommissionMap, CustomAttributesListener listener) {
        setSalesPerson(salesPerson);
        setSalesPersonList(salesPersonList);
        setSplitCommissionMap(splitCommissionMap);
        setListener(listener);
        // The fragment's own tag is passed. Before the dialog has ever been added this is null, so
        // it is shown without a tag.
        show(fragmentManager, getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_split_commission_dialog, container, false);

        NavigationFragment splitCommissionNavigation = new NavigationFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form is copied into the model first so the map given to the listener
                // includes the user's edits.
                mSplitCommissionFragment.formToModel();
                // With no listener the edited map is dropped, though the dialog still closes.
                if (getListener() != null) {
                    getListener().setCustomAttributes(mSplitCommissionFragment.getSplitCommissionMap());
                }
                dismiss();
            }
        });

        mSplitCommissionFragment.getNavigationItem().setLeftButton(cancelButton);
        mSplitCommissionFragment.getNavigationItem().setRightButton(doneButton);
        mSplitCommissionFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mSplitCommissionFragment.getNavigationItem().setTitle(R.string.split_commission);

        // These values are read from the fields at view creation, so they must be stored first, as
        // the show overload does.
        mSplitCommissionFragment.setSalesPerson(getSalesPerson());
        mSplitCommissionFragment.setSalesPersonList(getSalesPersonList());
        mSplitCommissionFragment.setSplitCommissionMap(getSplitCommissionMap());
        mSplitCommissionFragment.setListener(this);

        // commit is scheduled rather than run at once, so the fragment is pushed onto the
        // navigation stack before the navigation is attached.
        getChildFragmentManager().beginTransaction().replace(R.id.split_commission_container, splitCommissionNavigation).commit();
        splitCommissionNavigation.pushFragmentAnimated(mSplitCommissionFragment, false);

        return view;
    }
}
