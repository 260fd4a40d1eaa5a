/*
 * Captures a signature drawn by the user, with clear and accept buttons, an agreement or hint text
 * and an optional progress overlay. Construction reads the compact-mode and layout attributes,
 * inflates the layout, finds the child views and wires up the buttons. The drawing view reports
 * changes back through onChangeStateNotification. Accepting a non-empty drawing passes its base64
 * form to the listener, while setState(Wait) locks the controls during processing.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * Signature capturing view
 */

public class SignatureView extends FrameLayout implements DrawingView.ChangeStateListener {

    /**
     * Wait disables clear, accept and drawing and shows the progress overlay; Default enables them
     * again.
     */
    public enum State {
        Default,
        Wait,
    }

    public interface EventListener {
        void onSignatureSubmitted(String signature);
    }

    protected State mState = State.Default;
    private Button mClearButton;
    private Button mAcceptButton;
    private DrawingView mDrawingView;
    private TextView mSignatureTextView;
    private FrameLayout mProgressBar;
    private EventListener mListener;
    /**
     * Compact mode hides the clear button while nothing is drawn, shows a short sign-here hint
     * instead of the agreement text and draws with a thicker stroke.
     */
    private boolean mIsCompactMode;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(context, attrs);
    }

    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    protected State getState() {
        return mState;
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public boolean isEmpty() {
        // A view without a drawing area counts as empty.
        return mDrawingView == null || mDrawingView.isEmpty();
    }

    /**
     * Returns an empty string rather than null when there is no drawing area; otherwise returns
     * the drawing view's base64 form.
     */
    public String getSignature() {
        if (mDrawingView == null) {
            return "";
        }

        return mDrawingView.base64Representation();
    }

    protected int getLayoutResource() {
        if (mIsCompactMode) {
            return R.layout.view_signature_compact;
        } else {
            return R.layout.view_signature;
        }
    }

    @Override
    public void onChangeStateNotification() {
        // Called by the drawing view when its contents change, so in compact mode the clear button
        // appears with the first stroke and disappears after clearing.
        mClearButton.setVisibility(mIsCompactMode && mDrawingView.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void invalidateView() {
        final State state = getState();
        boolean isWaitState = (state == State.Wait);
        // The progress overlay may be absent from the layout, so it is null-checked; the buttons
        // and drawing view must exist in any layout used.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(isWaitState ?View.VISIBLE : INVISIBLE);
        }
        mClearButton.setEnabled(!isWaitState);
        mAcceptButton.setEnabled(!isWaitState);
        mDrawingView.setEnabled(!isWaitState);
        mClearButton.setVisibility(mIsCompactMode && mDrawingView.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void instanceInitialize(Context context, AttributeSet attrs) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SignatureView, 0, 0);
        // mIsCompactMode has to be set first because the default layout comes from
        // getLayoutResource.
        mIsCompactMode = a.getBoolean(R.styleable.SignatureView_signatureCompactMode, false);
        // A signatureLayout attribute replaces the default layout; such a layout needs the same
        // view ids that are looked up below.
        final int layoutResourceId = a.getResourceId(R.styleable.SignatureView_signatureLayout, getLayoutResource());
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutResourceId, this, true);

        mDrawingView = (DrawingView)findViewById(R.id.drawing_view);
        mClearButton = (Button)findViewById(R.id.clear_button);
        mAcceptButton = (Button)findViewById(R.id.accept_button);
        mSignatureTextView = (TextView)findViewById(R.id.agreement_text_view);
        mProgressBar = (FrameLayout)findViewById(R.id.signatureProgressBar);

        final DBCompany currentCompany = DBCompany.currentCompany();
        // Non-compact text prefers the company's own signature text and falls back to the
        // localized agreement when there is no company or its text is empty.
        String signatureText = mIsCompactMode ?
                LocalizationManager.getString(R.string.sign_here) :
                (currentCompany != null && !TextUtils.isEmpty(currentCompany.signatureText)
                        ? currentCompany.signatureText
                        : LocalizationManager.getString(R.string.tips_signature_agreement));
        mSignatureTextView.setText(signatureText);
        // Scrolling lets long agreement text fit inside a fixed-height text view.
        mSignatureTextView.setMovementMethod(new ScrollingMovementMethod());

        if (mIsCompactMode) {
            mDrawingView.getPaint().setStrokeWidth(6);
        }

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawingView.clear();
            }
        });

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptButtonPressed();
            }
        });

        // Registered only after the buttons are found, because onChangeStateNotification touches
        // the clear button.
        mDrawingView.setChangeStateListener(this);

        // Applies the initial Default state and clear-button visibility once all the views are
        // found.
        invalidateView();
    }

    /**
     * An empty drawing shakes the accept button and shows an error toast, and the listener is not
     * called.
     */
    protected void onAcceptButtonPressed() {
        if (mDrawingView.isEmpty()) {
            mAcceptButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.tips_signature_empty_warning);
            return;
        }

        notifyListenerWithSignature(getSignature());
    }

    private void notifyListenerWithSignature(String signature) {
        // With no listener set, the signature is dropped.
        if (getListener() != null)
            getListener().onSignatureSubmitted(signature);

    }
}
