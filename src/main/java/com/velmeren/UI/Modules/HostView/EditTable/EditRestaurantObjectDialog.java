/*
 * Hosts the table, area or text editor as a dialog by pushing the editor fragment into a
 * navigation fragment, whose bar gets a cancel button on the left and a done button on the right.
 * Done asks the editor to validate and, on success, reports the name and capacity before closing.
 * A delete from the editor is forwarded and also closes the dialog. The mDismissOnSave flag
 * decides in onDismiss whether closing counts as a cancel, so onCanceled fires only after the
 * cancel button cleared it. Callers should set the listener, the title or the restaurant object
 * before the dialog's view is created, because the title is read only then.
 */
package com.velmeren.UI.Modules.HostView.EditTable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class EditRestaurantObjectDialog extends ICDialogFragment implements EditRestaurantObjectFragment.EventListener {

    public interface EventListener extends ICFragment.EventListener {
        void onDone(String name, int capacity);

        void onDeleteTable();

        void onCanceled();
    }

    private EventListener mListener;
    /**
     * Both child fragments are created with the dialog and reused, so setRestaurantObject can
     * reach the editor before any view exists.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final EditRestaurantObjectFragment mEditFragment = new EditRestaurantObjectFragment();

    private int mTitleId = R.string.restaurant_edit_table;

    /**
     * True means a dismissal is not reported as a cancel, and only the cancel button sets it to
     * false.
     */
    private boolean mDismissOnSave = true;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // The title feature has to be removed before content is added to the window, and a zero
        // dim amount leaves the screen behind the dialog undimmed.
        result.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        result.getWindow().setDimAmount(0);

        return result;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public void setTitle(int titleId) {
        this.mTitleId = titleId;
    }

    /**
     * Tables keep the default edit-table title, while text and area objects switch to their own
     * titles.
     */
    public void setRestaurantObject(DBRestaurantObject restaurantObject) {
        mEditFragment.setRestaurantObject(restaurantObject);
        if (restaurantObject.getType() == DBRestaurantObject.Type.Text) {
            setTitle(R.string.restaurant_edit_text);
        } else if (restaurantObject.getType() == DBRestaurantObject.Type.Area) {
            setTitle(R.string.restaurant_edit_area);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_party_size_dialog, container, false);

        // The cancel and done buttons are built in code from theme style attributes and handed to
        // the editor's navigation item rather than placed in this layout.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDismissOnSave = false;
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed();
            }
        });

        // The dialog registers itself as the editor's listener so that the editor's delete button
        // reaches onDeleteTable below.
        mEditFragment.setListener(this);
        mEditFragment.getNavigationItem().setTitle(mTitleId);
        mEditFragment.getNavigationItem().setLeftButton(cancelButton);
        mEditFragment.getNavigationItem().setRightButton(doneButton);
        mEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The editor is pushed without animation as the first screen, then the navigation fragment
        // is placed into containerView of the inflated layout through the child fragment manager.
        mNavigationFragment.pushFragmentAnimated(mEditFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.containerView, mNavigationFragment).commit();

        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Not cancelable, so back presses and outside touches do not close it, which leaves
            // the dialog's buttons to do so.
            dialog.setCancelable(false);

            Window window  = dialog.getWindow();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The window wraps its content rather than filling the screen.
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // After done or delete the flag is still true, so no cancel is reported, but after the
        // cancel button it is false and onCanceled fires.
        if (mDismissOnSave) {
            return;
        }

        if (mListener != null) {
            mListener.onCanceled();
        }
    }

    private void onDonePressed() {
        // The editor shows its own failure state, so an invalid form just leaves the dialog open.
        if (!mEditFragment.validateForm()) {
            return;
        }

        if (mListener != null) {
            mListener.onDone(mEditFragment.getName(), mEditFragment.getCapacity());
        }

        dismiss();
    }

    @Override
    public void onDeleteTable() {
        if (mListener != null) {
            mListener.onDeleteTable();
        }

        // Set before dismissing so the resulting onDismiss does not also report a cancel.
        mDismissOnSave = true;
        dismiss();
    }
}
