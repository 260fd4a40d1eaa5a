/*
 * Form row that stores an enrolled fingerprint as a string, where null means none is set. Tapping
 * the row while it is empty opens an enrollment popup, and a successful enrollment stores the
 * result. The delete button sets the value back to null. invalidateView reflects the value in the
 * state text, delete button and accessory view.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.EnrollFingerprintPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class FingerprintFormItem extends TitleValueFormItem<String> implements View.OnClickListener {
    private TextView mStateTextView;
    private Button mDeleteButton;
    private View mAccessoryView;

    private FragmentManager mFragmentManager;
    private boolean mIsEnrollment;
    /**
     * Set when the enrollment popup opens and cleared by its onDismiss callback, so repeated taps
     * cannot open a second popup.
     */
    private boolean mEnrollPopupVisible;

    public FingerprintFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnrollment(boolean isEnrollment) {
        mIsEnrollment = isEnrollment;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mStateTextView = (TextView)findViewById(R.id.stateTextView);
        mDeleteButton = (Button)findViewById(R.id.deleteButton);
        mAccessoryView = findViewById(R.id.accessoryView);

        mDeleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing to null switches the row back to its "click to set" state on the next
                // redraw.
                setValue(null);
            }
        });

        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored while a fingerprint is stored, so it must be deleted before enrolling
        // again.
        if (getValue() != null || mEnrollPopupVisible) {
            return;
        }

        mEnrollPopupVisible = true;

        EnrollFingerprintPopupFragment.EventListener enrollListener = new EnrollFingerprintPopupFragment.EventListener() {
            @Override
            public void onSuccess(String fingerprint) {
                setValue(fingerprint);
            }

            @Override
            public void onDismiss() {
                mEnrollPopupVisible = false;
            }
        };

        // Uses the fragment manager from setFragmentManager, which must be set before the row is
        // tapped.
        FingerprintManager.showEnrollPopup(mFragmentManager, null, false,
                mIsEnrollment, enrollListener);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Child views are not assigned before instanceInitialize, so earlier redraws stop here.
        if (mStateTextView == null) {
            return;
        }

        String value = getValue();
        boolean fingerprintExists = value != null;

        int textResourceId = fingerprintExists
            ? R.string.fingerprint_is_accepted
            : R.string.click_to_set_fingerprint;

        mStateTextView.setText(LocalizationManager.getString(textResourceId));

        // Exactly one of the delete button and the accessory view is shown, depending on whether a
        // fingerprint exists.
        mDeleteButton.setVisibility(fingerprintExists ? View.VISIBLE : View.GONE);
        mAccessoryView.setVisibility(fingerprintExists ? View.GONE : View.VISIBLE);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_fingerprint;
    }
}
