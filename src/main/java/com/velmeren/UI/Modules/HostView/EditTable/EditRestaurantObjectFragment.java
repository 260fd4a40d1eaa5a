/*
 * Edits the name of a restaurant object, and for tables its capacity, using two form items and a
 * delete button. invalidateView copies the object given to setRestaurantObject into the form. It
 * does nothing until the view exists and runs again from onViewCreated, so the object may be set
 * before or after the view is built. The hosting dialog reads validateForm, getName and
 * getCapacity when done is pressed, and the delete button goes to the attached listener, cast to
 * this file's EventListener.
 */
package com.velmeren.UI.Modules.HostView.EditTable;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class EditRestaurantObjectFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onDeleteTable();
    }


    private QuantityFormItem mCapacityFormItem;
    private TextInputFormItem mNameFormItem;
    private Button mDeleteButton;

    private DBRestaurantObject mRestaurantObject;

    public void setRestaurantObject(DBRestaurantObject restaurantObject) {
        mRestaurantObject = restaurantObject;
        invalidateView();
    }

    /**
     * Both getters read the form items created in onCreateView, so they are usable only once the
     * view exists.
     */
    public String getName() {
        return mNameFormItem.getValue();
    }

    public int getCapacity() {
        return mCapacityFormItem.getValue().intValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_edit_table, container, false);

        mNameFormItem = (TextInputFormItem) layout.findViewById(R.id.name_form_item);
        mCapacityFormItem = (QuantityFormItem) layout.findViewById(R.id.table_capacity);
        mDeleteButton = (Button) layout.findViewById(R.id.delete_button);

        // The quantity item gets the child fragment manager and a NonZeroValidator, and
        // validateForm below also rejects values of zero or less on its own.
        mCapacityFormItem.setFragmentManager(getChildFragmentManager());
        mCapacityFormItem.addValidator(new NonZeroValidator());

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onDeleteTable();
                }
            }
        });

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateView() {
        // Returning early lets setRestaurantObject be called before the view is built, since
        // onViewCreated repeats this work.
        if (getView() == null) {
            return;
        }

        String name = null;
        String type = null;
        // The type picks two labels: the name field's title and the word appended to the delete
        // button. For a table the button reads the general delete string, a space, then the table
        // string, so with the hypothetical strings Delete and Table it shows Delete Table.
        switch (mRestaurantObject.getType()) {
            case Table:
                name = LocalizationManager.getString(R.string.restaurant_table_name);
                type = getString(R.string.restaurant_table);
                break;
            case Area:
                name = LocalizationManager.getString(R.string.restaurant_area_text);
                type = getString(R.string.restaurant_area);
                break;
            case Text:
                name = LocalizationManager.getString(R.string.restaurant_text);
                type = getString(R.string.restaurant_text);
                break;
        }
        String deleteTitle = String.format("%s %s", LocalizationManager.getString(R.string.app_general_delete), type);
        mDeleteButton.setText(deleteTitle);

        mNameFormItem.setTitle(name);
        mNameFormItem.setValue(mRestaurantObject == null ? null : mRestaurantObject.name);
        // Setting the selection at the text length puts the cursor after the last character of the
        // loaded name.
        final EditText editText = mNameFormItem.getEditText();
        editText.setSelection(editText.getText().length());

        mCapacityFormItem.setValue(mRestaurantObject != null ? mRestaurantObject.capacity : null);
        // Capacity is shown only for tables, and areas and text hide it, which also makes
        // validateForm skip its check.
        mCapacityFormItem.setHidden(mRestaurantObject.getType() != DBRestaurantObject.Type.Table);
    }

    public boolean validateForm() {
        mNameFormItem.clearFocus();
        // Checks run in order and stop at the first failure: an empty name marks the name item,
        // then a visible capacity of zero or less marks the capacity item.
        if (TextUtils.isEmpty(mNameFormItem.getValue())) {
            mNameFormItem.showFailedValidationState();
            return false;
        }

        if (!mCapacityFormItem.isHidden() && mCapacityFormItem.getValue() <= 0) {
            mCapacityFormItem.showFailedValidationState();
            return false;
        }

        return true;
    }

    @Override
    public EventListener getListener() {
        // Narrows the base listener to this interface, which the hosting dialog implements and
        // sets on this fragment.
        return (EventListener) super.getListener();
    }
}
