package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * This layout intercepts touch actions and keyboard events, notifies the UserActionListener when
 * these occur. By default, the parent FrameLayout does not intercept these events but instead
 * passes them down the view tree, rendering it impossible to capture the moment when the user has
 * interacted with the app.
 */
public class UserInterceptFrameLayout extends FrameLayout {

    public interface UserActionListener {
        void onUserAction();
    }

    private UserActionListener mUserActionListener;

    public void setUserActionListener(UserActionListener listener) {
        mUserActionListener = listener;
    }

    public UserInterceptFrameLayout(Context context) {
        super(context);
    }

    public UserInterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserInterceptFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mUserActionListener != null) {
            mUserActionListener.onUserAction();
        }
        // The event is still passed on unchanged; this layout never takes over touches itself.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mUserActionListener != null) {
            mUserActionListener.onUserAction();
        }
        return super.dispatchKeyEvent(event);
    }
}
