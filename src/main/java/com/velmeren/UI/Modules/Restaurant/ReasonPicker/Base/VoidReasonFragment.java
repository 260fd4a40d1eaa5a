/*
 * Shows a message, a radio list of configured void reasons, and cancel and void buttons, then
 * reports the user's choice to a listener. The message and void button texts are resource ids that
 * must be set before the view is created, because onCreateView applies them only once. Reasons are
 * loaded when the fragment instance is constructed and turned into radio buttons, each carrying
 * its reason as the tag. The checked button's tag is then handed to onVoid. Pressing void with
 * nothing selected shakes the group and shows an error toast instead.
 */
package com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class VoidReasonFragment extends ICFragment {
    protected TextView mMessage;
    protected RadioGroup mReasonsRadioGroup;
    protected Button mCancelButton;
    protected Button mVoidOrderButton;

    /**
     * Loaded once at construction, so reasons added later appear only in a new fragment instance.
     */
    private List<DBVoidReason> mAvailableVoidReasons = DBVoidReason.availableVoidReasons();

    public interface EventListener extends ICFragment.EventListener {
        void onVoid(DBVoidReason reason);
        void onCancel();
    }

    /**
     * Defaults to order wording; the dialog overrides both ids through the setters before the view
     * is created.
     */
    private int mMessageResourceId = R.string.message_void_order_reason;

    private int mVoidButtonTitleResourceId = R.string.void_order;

    public VoidReasonFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_void_order_reason, container, false);
        mMessage = (TextView)fragment.findViewById(R.id.void_reason_message_text_view);
        mReasonsRadioGroup = (RadioGroup)fragment.findViewById(R.id.void_reason_radio_group);
        mCancelButton = (Button)fragment.findViewById(R.id.cancel_button);
        mVoidOrderButton = (Button)fragment.findViewById(R.id.void_button);

        mMessage.setText(mMessageResourceId);
        mVoidOrderButton.setText(mVoidButtonTitleResourceId);
        return fragment;
    }

    /**
     * Only takes effect if called before onCreateView; later calls leave the on-screen text
     * unchanged.
     */
    public void setMessageText(int messageResourceId) {
        mMessageResourceId = messageResourceId;
    }

    public void setVoidButtonText(int voidButtonTitleResourceId) {
        mVoidButtonTitleResourceId = voidButtonTitleResourceId;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The radio buttons are added before any click can read the checked id.
        setupVoidReasons();
        mVoidOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener attached, a tap does nothing, not even the selection check.
                EventListener listener = getListener();
                if (listener != null) {
                    int checkedId = mReasonsRadioGroup.getCheckedRadioButtonId();
                    // -1 is RadioGroup's value when no button is checked.
                    if (checkedId == -1) {
                        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
                        mReasonsRadioGroup.startAnimation(shake);

                        ICAlertDialog.toastError("Please select void reason.");
                        return;
                    }

                    // Looked up within this fragment's root view. The tag is the DBVoidReason
                    // attached in setupVoidReasons.
                    RadioButton button = (RadioButton) view.findViewById(checkedId);
                    listener.onVoid((DBVoidReason)button.getTag());
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    private void setupVoidReasons() {
        for (DBVoidReason reason : mAvailableVoidReasons) {
            // Inflated with no parent, so the layout root itself is the radio button, which is
            // then added to the group.
            AppCompatRadioButton button = (AppCompatRadioButton)LayoutInflater.from(getActivity()).inflate(R.layout.view_void_reason_button, null, false);
            button.setText(reason.voidReasonsText);
            button.setTag(reason);

            mReasonsRadioGroup.addView(button);
        }
        // Placeholder entry so a void can still be confirmed when no reasons are configured
        if (mAvailableVoidReasons.isEmpty()) {
            AppCompatRadioButton button = (AppCompatRadioButton)LayoutInflater.from(getActivity()).inflate(R.layout.view_void_reason_button, null, false);
            button.setText(LocalizationManager.getString(R.string.message_void_reasons_not_set));
            button.setTextColor(ICAppearanceManager.getColor(R.color.ic_theme_default_warning_color));
            // Choosing this entry passes a new, empty DBVoidReason to onVoid. The warning color
            // marks that no reasons are configured.
            button.setTag(new DBVoidReason());

            mReasonsRadioGroup.addView(button);
        }
    }

    @Override
    public EventListener getListener() {
        // Narrows the base listener to this interface; a listener of another type would throw
        // ClassCastException here.
        return (VoidReasonFragment.EventListener) super.getListener();
    }

}
