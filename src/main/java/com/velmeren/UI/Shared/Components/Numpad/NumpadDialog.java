package com.velmeren.UI.Shared.Components.Numpad;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

public class NumpadDialog extends ICDialogFragment {
    public interface EventListener {
        void onNumpadDismissed(NumpadDialog numpad);
        void onNumpadCancelled(NumpadDialog numpad);
    }

    private EventListener mListener;

    /**
     * This dialog's event listener
     * @return EventListener instance
     */
    public EventListener getListener() {
        return mListener;
    }

    /**
     * Sets this dialog's event listener
     * @param listener instance of EventListener to set
     */
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private NumpadFragment mNumpadFragment;
    private Point mPosition = new Point();

    /**
     * Sets this object's position on screen
     * @param position to set
     */
    public void setPosition(Point position) {
        mPosition = position;
        invalidatePosition(getDialog());
    }

    /**
     * Numpad fragment
     * @return numpad fragment
     */
    public NumpadFragment getNumpadFragment() {
        return mNumpadFragment;
    }

    /**
     * Create an instance of this class
     */
    public NumpadDialog() {
        mNumpadFragment = new NumpadFragment();
    }

    /**
     * Create an instance of this class
     */
    public NumpadDialog(int numpadLayoutResId) {
        mNumpadFragment = new NumpadFragment(numpadLayoutResId);
    }

    /**
     * Set dialog position on screen
     * @param dialog on which to set the position
     */
    private void invalidatePosition(Dialog dialog) {
        // Called before the dialog exists from setPosition; the stored point is applied later from
        // onCreateDialog.
        if (dialog == null) {
            return;
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.x = mPosition.x;
        params.y = mPosition.y;
        // TOP|START gravity makes x and y absolute offsets from the top-left instead of offsets
        // from the centre.
        params.gravity = Gravity.TOP | Gravity.START;
    }

    /**
     * Show this dialog from a rectangle on screen
     * @param anchorRect rectangle to show from
     * @param fragmentManager which to use
     * @param context to use as reference
     */
    public void showFromRect(Rect anchorRect, FragmentManager fragmentManager, Context context) {
        // Only tablets get an anchored position; on phones the dialog keeps its default placement
        // and is full width in onStart.
        if (ICDevice.isTablet()) {
            setPosition(calculatePositionOnScreenFromAnchorRect(anchorRect, context));
        }
        this.show(fragmentManager, "numpad");
    }

    /**
     * Calculate position for this dialog
     * @param rect to render the dialog relative to
     * @param context to use as reference
     * @return point with a position
     */
    private Point calculatePositionOnScreenFromAnchorRect(Rect rect, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        Rect windowRect = new Rect();
        ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

        // The anchor is in screen coordinates; shifting it up by the visible frame's top puts it
        // in the same space as the window's y origin. Note this mutates the caller's Rect.
        rect.offset(0, -windowRect.top);

        Point screenSize = new Point();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(screenSize);

        Rect screenRect = new Rect(0, 0, screenSize.x, screenSize.y);

        Rect numpadRect = new Rect(rect.left, rect.bottom,
                rect.left + NumpadFragment.DEFAULT_WIDTH,
                rect.bottom + NumpadFragment.DEFAULT_HEIGHT);

        // Pulls the numpad back inside the screen when it would overflow right or bottom; min with
        // 0 means it is only ever moved left or up, never right or down.
        numpadRect.offset(Math.min(screenRect.right - numpadRect.right, 0), Math.min(screenRect.bottom - numpadRect.bottom, 0));
        // If pulling it on screen made it cover the anchor, flip it to sit above the anchor
        // instead, with its bottom edge at the anchor's top minus the gap.
        if (Rect.intersects(numpadRect, rect)) {
            // Gap is currently zero pixels regardless of density.
            int gap = (int)(0 * density);
            numpadRect.offsetTo(numpadRect.left, rect.top);
            numpadRect.offset(0, -(numpadRect.height() + gap));
        } else {
            // Otherwise it stays below the anchor but is raised by 10dp, e.g. 20px at density 2.0,
            // so it slightly overlaps the anchor's bottom edge.
            numpadRect.offset(0, -(int)(10 * density));
        }

        return new Point(numpadRect.left, numpadRect.top);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature must run before the window content is set, so it is done here rather than
        // in onStart.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        invalidatePosition(dialog);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getListener() != null) {
            getListener().onNumpadDismissed(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getListener() != null) {
            getListener().onNumpadCancelled(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Layout is set in onStart because the window size is only honoured once the dialog is
        // showing.
        int width = ICDevice.isTablet() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_numpad_dialog, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // The numpad fragment is created in the constructor and placed into the dialog's container
        // each time the view is created.
        transaction.replace(R.id.dialog_container, getNumpadFragment()).commit();

        return view;
    }
}
