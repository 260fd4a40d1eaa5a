/*
 * Shows a form row that sums up the chosen product attributes as text and opens the attribute
 * picker when tapped. A tap hands the current value to the single ProductModifiersFragment, adds
 * back and done buttons to its navigation item, and pushes it onto the navigation fragment. Done
 * pushes the picker's value back into this row only when the picker validates. Back just pops the
 * picker and refreshes the row text.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PushableProductModifiersItem extends TitleValueFormItem<Map<DBProductAttributes, List<DBProductAttributesMap>>> implements View.OnClickListener {

	private View mAccessoryView;
    private TextView mValueTextView;
    private View mTitleValueContainer;
    /**
     * Created once in the constructor and reused for every push, so its product service and loaded
     * grid persist between openings.
     */
    private final ProductModifiersFragment mModifiersFragment;
    private NavigationFragment mNavigationFragment;

    public PushableProductModifiersItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        mModifiersFragment = new ProductModifiersFragment();
    }

    public DBProductService getProductService() {
        return mModifiersFragment.getProductService();
    }

    public void setProductService(DBProductService productService) {
        mModifiersFragment.setProductService(productService);
        // The picker's navigation title follows the product name; a null service leaves the
        // previous title.
        if(productService != null) {
        	mModifiersFragment.getNavigationItem().setTitle(productService.name);
        }
    }

    public NavigationFragment getNavigationFragment() {
        return mNavigationFragment;
    }

    public void setNavigationFragment(NavigationFragment navigationFragment) {
        mNavigationFragment = navigationFragment;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mAccessoryView = findViewById(R.id.accessoryView);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mTitleValueContainer = findViewById(R.id.title_value_container);
        mTitleValueContainer.setOnClickListener(this);

        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            mValueTextView.setText(getTitleFromAttributes());
        }

        if(mAccessoryView != null){
            // The disclosure accessory is shown only while the row is editable.
            mAccessoryView.setVisibility((isInEditableState())? VISIBLE : GONE);
        }
    }

    /**
     * Each group is written as its name, a colon and its item names joined with no separator, each
     * followed by a space. For example, Size with Large and Extras with Cheese and Bacon gives
     * "Size: Large Extras: CheeseBacon ".
     */
    private String getTitleFromAttributes(){
        String title = "";
        if(getValue() == null || getValue().size() == 0){
            return "";
        }
        Map<DBProductAttributes, List<DBProductAttributesMap>> attrWithValueMap = getValue();

        Iterator it = attrWithValueMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            DBProductAttributes attr= ((DBProductAttributes) pair.getKey());
            String attrStr = attr.name;
            List<DBProductAttributesMap> attrValueList = (List<DBProductAttributesMap>) pair.getValue();
            String itemStr = "";
            for(DBProductAttributesMap aMap: attrValueList){
                itemStr += aMap.name;
            }
            title += String.format("%s: %s ", attrStr, itemStr);
        }

        return title;
    }

    @Override
    public boolean validateValue() {
        // When the picker has no required group, any value passes. Otherwise the value must hold
        // at least one group.
        if(!mModifiersFragment.hasRequiredAttributes()){
            return true;
        } else {
            return getValue() != null && getValue().size() > 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Without a navigation fragment there is nowhere to push the picker, so the tap does
        // nothing.
        if (getNavigationFragment() == null) {
            return;
        }

        MaterialGlyphButton backButton = new MaterialGlyphButton(mNavigationFragment.getActivity(), null, R.attr.ic_theme_backbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(mNavigationFragment.getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNavigationFragment().popFragmentAnimated(false);
                // The refresh is posted to the thread's message queue, so it runs after the pop
                // call and this click handler have returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        invalidateView();
                    }
                });
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductModifiersDonePressed();
            }
        });

        // If the picker has no view yet, the fragment only stores this value and applies it when
        // its view is created.
        mModifiersFragment.setValue(getValue());

        mModifiersFragment.getNavigationItem().setLeftButton(backButton);
        mModifiersFragment.getNavigationItem().setRightButton(doneButton);

        getNavigationFragment().pushFragmentAnimated(mModifiersFragment, false);
    }

    private void onProductModifiersDonePressed() {
        // When validation fails, the picker stays open, its invalid groups shake, and this row's
        // value is unchanged.
        if (mModifiersFragment.validateValue()) {
            mNavigationFragment.popFragmentAnimated(false);
            setValue(mModifiersFragment.getValue());
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_pushable_product_modifiers;
    }
    
}
