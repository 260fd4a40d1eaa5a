/*
 * Shows a popup menu of house-account actions. The constructor inflates the layout, wires seven
 * buttons and a dismiss listener, sizes the window in dp, and makes it focusable and closable by
 * an outside touch. Six option buttons each report their EventListener callback, when a listener
 * is set, and then dismiss; the exit button only dismisses. Every dismissal, whether from a button
 * or an outside touch, reaches the dismiss listener, so a listener gets one option callback
 * followed by onPopUpWindowDismiss. showAsDropDown and dismiss both call ICDevice.showDeviceBars
 * on the content view.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;

public class HouseAccountOptionsPopUpWindow extends PopupWindow {

    private Button mOpenButton;
    private Button mUpdateButton;
    private Button mLoadButton;
    private Button mCheckButton;
    private Button mChangePinButton;
    private Button mForgotButton;
    private Button mExitButton;

    /**
     * Optional receiver of the callbacks; while it is null, button presses still dismiss the
     * window but nothing is reported.
     */
    private EventListener mListener;

    public HouseAccountOptionsPopUpWindow(Context context) {
        super();
        instanceInitialize(context);
    }

    /**
     * The layout is inflated with a null root and attachToRoot false because the window hosts the
     * content, not a parent view. Without a parent, the XML root's size is not applied, which is
     * why width and height are set explicitly below.
     */
    private void instanceInitialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popup_selfcheckout_house_account_options, null, false);
        mOpenButton = (Button) contentView.findViewById(R.id.open_button);
        mUpdateButton = (Button) contentView.findViewById(R.id.update_button);
        mLoadButton = (Button) contentView.findViewById(R.id.load_button);
        mCheckButton = (Button) contentView.findViewById(R.id.check_button);
        mChangePinButton = (Button) contentView.findViewById(R.id.change_pin_button);
        mForgotButton = (Button) contentView.findViewById(R.id.forgot_button);
        mExitButton = (Button) contentView.findViewById(R.id.exit_button);

        // The click listeners are final fields initialised at declaration. Field initialisers run
        // after super() and before the constructor body, so they are already non-null when they
        // are assigned here.
        mOpenButton.setOnClickListener(mOpenButtonClickListener);
        mUpdateButton.setOnClickListener(mUpdateButtonClickListener);
        mLoadButton.setOnClickListener(mLoadButtonClickListener);
        mCheckButton.setOnClickListener(mCheckButtonClickListener);
        mChangePinButton.setOnClickListener(mChangePinButtonClickListener);
        mForgotButton.setOnClickListener(mForgotButtonClickListener);
        mExitButton.setOnClickListener(mExitButtonClickListener);

        setOnDismissListener(mDismissListener);

        // Density converts the dp sizes to pixels, and the cast truncates. For example, density
        // 2.0 gives 560 by 690 px, and density 1.5 gives 420 by 517 px (517.5 truncated).
        float ddp = context.getResources().getDisplayMetrics().density;
        setWidth((int)(280 * ddp));
        setHeight((int)(345 * ddp));
        setContentView(contentView);

        // Focusable lets the popup take input focus. Outside-touchable together with a non-null
        // background drawable lets a touch outside the window dismiss it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Each option callback fires while the popup is still showing, just before it dismisses;
     * onPopUpWindowDismiss receives this popup instance.
     */
    public interface EventListener {
        void onOpenButtonPressed();
        void onUpdateButtonPressed();
        void onLoadButtonPressed();
        void onCheckButtonPressed();
        void onChangePinButtonPressed();
        void onForgotButtonPressed();
        void onPopUpWindowDismiss(PopupWindow popupWindow);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * All six option listeners follow the same order: notify first, then dismiss, so the listener
     * sees the option before the dismiss callback.
     */
    private final View.OnClickListener mOpenButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onOpenButtonPressed();
            }
            dismiss();
        }
    };

    private final View.OnClickListener mUpdateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onUpdateButtonPressed();
            }
            dismiss();
        }
    };

    private final View.OnClickListener mLoadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onLoadButtonPressed();
            }
            dismiss();
        }
    };

    private final View.OnClickListener mCheckButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onCheckButtonPressed();
            }
            dismiss();
        }
    };

    private final View.OnClickListener mChangePinButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onChangePinButtonPressed();
            }
            dismiss();
        }
    };

    private final View.OnClickListener mForgotButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onForgotButtonPressed();
            }
            dismiss();
        }
    };

    /**
     * Exit sends no option callback, so the listener only receives onPopUpWindowDismiss.
     */
    private final View.OnClickListener mExitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * Runs for every dismissal, including outside touches and programmatic dismiss() calls.
     */
    private final PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener(){
        public void onDismiss() {
            if (mListener != null) {
                mListener.onPopUpWindowDismiss(HouseAccountOptionsPopUpWindow.this);
            }
        }
    };

    /**
     * showDeviceBars runs after super so that it acts on a content view that is already attached
     * to the shown window.
     */
    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        ICDevice.showDeviceBars(getContentView());
    }

    /**
     * super.dismiss() has already invoked the dismiss listener by the time showDeviceBars runs.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        ICDevice.showDeviceBars(getContentView());
    }

}
