/*
 * Shows a small popup for naming a room that switches between an editable mode and a read-only
 * mode. In edit mode the name field accepts typing and only the confirm button shows. Outside edit
 * mode the field takes no keyboard input, and the edit and delete controls show instead. Confirm
 * passes the entered name to the listener after a non-empty check, edit switches back to edit
 * mode, and delete asks for confirmation before telling the listener. setEditState can be called
 * any time after construction, because the constructor builds the views and applies the starting
 * state.
 */
package com.velmeren.UI.Modules.HostView.EditRoom;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class EditRoomPopup extends PopupWindow implements View.OnClickListener {

    public interface EventListener extends ICFragment.EventListener {

        void onNameSelected(String name);

        void onDelete();
    }

    private View mEditButtonsLayout;
    private View mEditButton;
    private View mDeleteButton;
    private View mConfirmButton;

    private EventListener mListener;

    private final Context mContext;
    private EditText mNameEditText;
    /**
     * Starts true, so a new popup opens ready for typing with the confirm button visible until
     * setEditState(false) is called.
     */
    private boolean mEditState = true;

    public EditRoomPopup(Context context) {
        mContext = context;
        instanceInitialize(context);
    }

    /**
     * Returns whatever is currently in the field, so it reflects typing since the last setName.
     */
    public String getName() {
        return mNameEditText.getText().toString();
    }

    public void setName(String name) {
        mNameEditText.setText(name);
    }

    public void setEditState(boolean editState) {
        mEditState = editState;
        invalidateView();
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    private void instanceInitialize(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_name_picker, null, false);

        setContentView(layout);

        mNameEditText = (EditText) layout.findViewById(R.id.name_edit_text);
        mConfirmButton = layout.findViewById(R.id.confirm_button);
        mEditButtonsLayout = layout.findViewById(R.id.edit_controls_layout);
        mEditButton = layout.findViewById(R.id.edit_button);
        mDeleteButton = layout.findViewById(R.id.delete_button);

        mConfirmButton.setOnClickListener(this);
        mEditButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);

        // The layout is measured without limits so its natural height can size the popup, while
        // the width is a fixed 450 passed through GraphicsHelper.dpToPx.
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.setWidth(GraphicsHelper.dpToPx(mContext, 450));
        this.setHeight(layout.getMeasuredHeight());
        // Being focusable lets the name field get keyboard input inside the popup, and outside
        // touches close it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // A non-null background is set because PopupWindow relies on one on older platform
        // versions for outside touches to dismiss it.
        this.setBackgroundDrawable(new BitmapDrawable());

        // Applies the initial edit state, which needs every view field above to be assigned first.
        invalidateView();
    }

    private void invalidateView() {
        mNameEditText.setInputType(mEditState ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
        if (mEditState) {
            // Posted so focus and cursor placement run after the pending layout pass, with the
            // cursor after the last character of the current name.
            mNameEditText.post(new Runnable() {
                @Override
                public void run() {
                    mNameEditText.requestFocus();
                    mNameEditText.setSelection(mNameEditText.getText().length());
                }
            });
        }
        mEditButtonsLayout.setVisibility(mEditState ? View.GONE : View.VISIBLE);
        mConfirmButton.setVisibility(mEditState ? View.VISIBLE : View.GONE);
    }

    /**
     * Shakes the name field and returns false when the name is null or empty; nothing else is
     * checked.
     */
    public boolean validateForm() {
        if (TextUtils.isEmpty(getName())) {
            mNameEditText.startAnimation(AnimationUtils.loadAnimation(mNameEditText.getContext(), R.anim.default_shake));
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // At most one of the three branches runs, since the clicked view can match only one
        // button, and a failed validation returns without notifying the listener.
        if (v == mConfirmButton) {
            if (!validateForm()) {
                return;
            }

            if (mListener != null) {
                mListener.onNameSelected(getName());
            }
        }

        if (v == mEditButton) {
            setEditState(true);
        }

        if (v == mDeleteButton) {
            // Nothing is deleted here. Only the second of the two listeners below forwards to
            // onDelete after closing the confirmation, while the first just closes it, and this
            // code leaves the popup itself open either way.
            ICAlertDialog.confirm(R.string.restaurant_delete_room_confirmation_message,
                    null,
                    R.string.app_general_no,
                    R.string.app_general_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mListener != null) {
                                mListener.onDelete();
                            }
                        }
                    }
            ).show();
        }
    }

}
