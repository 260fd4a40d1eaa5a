/*
 * A list row that pairs a salesperson picker with a commission percentage shown as "N %" and a
 * delete button. Tapping the percentage opens a numpad dialog; on enter, the new value is capped
 * against the room the owner granted through setCommissionAvailable, and then the
 * SplitCommissionItemListener is told through changeCommission. The delete button hands the row
 * itself to deleteItem, leaving removal and recalculation to the listener. A fragment manager must
 * be set before the percentage is tapped, because the dialog is shown through it.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class SplitCommissionItem extends LinearLayout {
    private final Context context;
    private FormItem.EventListener mListener;
    private final OptionFormItem mSalespersonItem;
    private final TextView mCommissionQuantityTextView;
    /**
     * Percentage held as a plain int; it starts at 0 until setCommissionQuantity is called.
     */
    private int mCommissionQuantity;
    private final MaterialGlyphButton mDeleteButton;
    private FragmentManager mFragmentManager;
    /**
     * Extra percentage this row may still take on top of its own value; it is a snapshot that
     * stays stale until the owner sets it again.
     */
    private int mCommissionAvailable;

    private SplitCommissionItemListener mSplitCommissionItemListener;

    public void setCommissionAvailable(int commissionAvailable) {
        mCommissionAvailable = commissionAvailable;
    }

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }
    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public SplitCommissionItemListener getSplitCommissionItemListener() {
        return mSplitCommissionItemListener;
    }
    public void setSplitCommissionItemListener(SplitCommissionItemListener splitCommissionItemListener) {
        mSplitCommissionItemListener = splitCommissionItemListener;
    }

    public FormItem.EventListener getListener() {
        return mListener;
    }
    /**
     * Also forwarded to the salesperson picker, so that picking an employee reports through the
     * same listener.
     */
    public void setListener(FormItem.EventListener listener) {
        mListener = listener;
        mSalespersonItem.setListener(listener);
    }

    public void setOptionsModels(List<DBEmployee> models) {
        mSalespersonItem.setOptionsModels(models);
    }

    public DBEmployee getSalesperson() {
        return (DBEmployee) mSalespersonItem.getValue();
    }
    /**
     * Goes through the picker's value; whether this fires the listener depends on OptionFormItem.
     */
    public void setSalesperson(DBEmployee employee) {
        mSalespersonItem.setValue(employee);
    }

    /**
     * Updates the label directly without notifying any listener, which lets the owner push
     * recalculated values without a callback loop.
     */
    public void setCommissionQuantity(int quantity) {
        mCommissionQuantity = quantity;
        mCommissionQuantityTextView.setText(getDisplayCommissionQuantity());
    }
    public int getCommissionQuantity() {
        return mCommissionQuantity;
    }

    public MaterialGlyphButton getDeleteButton() {
        return mDeleteButton;
    }

    /**
     * Locks both the picker and the percentage label, which stops a locked row from being changed.
     */
    public void setEditable(boolean isEditable) {
        mSalespersonItem.setInEditableState(isEditable);
        mCommissionQuantityTextView.setEnabled(isEditable);
    }

    public SplitCommissionItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_split_commission_item, this, true);

        mSalespersonItem = (OptionFormItem) findViewById(R.id.salesperson_item);
        mCommissionQuantityTextView = (TextView) findViewById(R.id.commission_quantity_text_view);
        mDeleteButton = (MaterialGlyphButton) findViewById(R.id.deleteButton);

        // Shows "0 %" at first, since no quantity has been set yet.
        mCommissionQuantityTextView.setText(getDisplayCommissionQuantity());
        mCommissionQuantityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNumpad();
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing listener makes the button do nothing.
                if (getSplitCommissionItemListener() != null) {
                    getSplitCommissionItemListener().deleteItem(SplitCommissionItem.this);
                }
            }
        });
    }

    public void showNumpad() {
        int[] location = new int[2];
        mCommissionQuantityTextView.getLocationOnScreen(location);
        Rect clickedRect = new Rect(location[0], location[1],
                location[0] + mCommissionQuantityTextView.getWidth(),
                location[1] + mCommissionQuantityTextView.getHeight());

        final NumpadDialog numpadDialog = new NumpadDialog(R.layout.fragment_numpad);

        // String.format with no arguments only passes the localized text through.
        String title = String.format(LocalizationManager.getString(R.string.commission_split));
        numpadDialog.getNumpadFragment().setTitle(title);
        // Hiding the plus/minus key keeps the sign key off the numpad.
        numpadDialog.getNumpadFragment().setShowPlusMinusButton(false);
        numpadDialog.getNumpadFragment().setStyle(NumpadFragment.Style.QUANTITY);
        numpadDialog.getNumpadFragment().setListener(new NumpadFragment.EventListener() {
            @Override
            public void onNumpadValueChanged(NumpadFragment sender, Number newValue) {

            }

            @Override
            public void onNumpadDidPressEnter(NumpadFragment sender) {
                // Any fractional part of the entered number is dropped by intValue.
                Integer value = sender.getValue().intValue();

                // The cap is the current value plus the available room; for example, with 20 held,
                // 30 available and 70 entered, the result is min(70, 50) = 50. Lower values pass
                // through unchanged.
                mCommissionQuantity = Math.min(value, mCommissionQuantity + mCommissionAvailable);
                mCommissionQuantityTextView.setText(getDisplayCommissionQuantity());

                // The listener recalculates the split and rebuilds the rows, which also refreshes
                // this row's available room.
                if (getSplitCommissionItemListener() != null) {
                    getSplitCommissionItemListener().changeCommission();
                }

                numpadDialog.dismiss();
            }
        });

        // Anchors the dialog to the label's on-screen bounds, which are computed above from
        // getLocationOnScreen.
        numpadDialog.showFromRect(clickedRect, this.getFragmentManager(), this.context);
    }

    private String getDisplayCommissionQuantity() {
        // The doubled percent sign prints a literal "%", so 25 shows as "25 %".
        return String.format("%s %%", mCommissionQuantity);
    }

    /**
     * Callbacks a row sends to whatever owns the list; in this row's own code, only deleteItem and
     * changeCommission are called.
     */
    public interface SplitCommissionItemListener {
        void addItem();
        void deleteItem(SplitCommissionItem splitCommissionItem);
        void changeCommission();
    }
}
