/*
 * Shows a full-screen dialog that cannot be cancelled by back press or outside touch and hosts an
 * EditRoomFragment as the root of a NavigationFragment. The editor is created in the constructor,
 * so selectRoom can pick the room before the dialog is shown. onCreateView gives the editor's
 * navigation bar a close button that only dismisses and a save button that calls saveChanges and
 * then dismisses. onCreateDialog drops the title bar, and onStart stretches the window to fill the
 * screen on a white background.
 */
package com.velmeren.UI.Modules.HostView.Subpages;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class EditRoomPopupFragment extends ICDialogFragment {
    /**
     * Created once in the constructor and kept for the dialog's lifetime, so the room chosen
     * through selectRoom and the save action both reach the same editor that onCreateView pushes.
     */
    private EditRoomFragment mEditRoomFragment;

    public EditRoomPopupFragment() {
        this.mEditRoomFragment = new EditRoomFragment();
    }

    /**
     * Forwards only the room's mobileId to the editor as its default room; room must not be null.
     */
    public void selectRoom(DBRestaurantRoom room) {
        this.mEditRoomFragment.setDefaultRoomMId(room.mobileId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.ICTheme_FullScreen_Dialog);
        // Back press and outside touches do not close the dialog, so only the close and save
        // buttons dismiss it.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_host_view, container, false);

        NavigationFragment navFragment = new NavigationFragment();
        // Pushed without animation so the editor is already the navigation root when the dialog
        // first appears.
        navFragment.pushFragmentAnimated(this.mEditRoomFragment, false);

        Button closeBtn = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_navigationmaterialiconbutton_style);
        closeBtn.setText(R.string.ic_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditRoomPopupFragment.this.dismiss();
            }
        });
        // Closing dismisses without calling saveChanges.
        this.mEditRoomFragment.getNavigationItem().setLeftButton(closeBtn);

        Button saveBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        saveBtn.setText(R.string.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditRoomPopupFragment.this.onSaveClicked();
            }
        });
        this.mEditRoomFragment.getNavigationItem().setRightButton(saveBtn);
        this.mEditRoomFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        this.mEditRoomFragment.getNavigationItem().setTitle(R.string.restaurant_customize_floor_map);

        // Added through the child fragment manager into content_container of the inflated layout,
        // so the navigation stack lives inside this dialog.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, navFragment)
                .commit();

        return rootView;
    }

    private void onSaveClicked() {
        // Changes are saved before dismissing, while the editor is still attached.
        this.mEditRoomFragment.saveChanges();
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature has to be requested before content is set, so it is done right after
        // the base dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is set in onStart, once the dialog's window exists, so it fills the
        // screen instead of wrapping its content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getDialog().getWindow().getDecorView().setBackgroundColor(Color.WHITE);
    }
}
