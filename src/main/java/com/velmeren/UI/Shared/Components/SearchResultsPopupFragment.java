/*
 * Shows product search results in a small dimmed dialog placed next to an anchor point on screen.
 * The caller sets the items, anchor location, listener and dismiss-button flag before the dialog
 * is shown. onCreateView reads these to build a navigation container that then receives the
 * results list, and onStart sizes the window from the item count. Choosing a product reports it to
 * the listener and closes the dialog, and each dismissal ends in onDialogDismissed.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.ItemSearchResultsFragment;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsPopupFragment extends PopupFragment {
    /**
     * Sizes are in dp; onStart multiplies them by the screen density to get pixels. The height cap
     * of 400 fits four rows of ITEM_HEIGHT.
     */
    private static final int DIALOG_HEIGHT_DISPLAY = 400;
    private static final int DIALOG_WIDTH_DISPLAY = 350;
    private static final int ITEM_HEIGHT = 100;

    private NavigationFragment mNavigationFragment = new NavigationFragment();
    private ItemSearchResultsFragment mItemsFragment = new ItemSearchResultsFragment();

    private int[] anchorLocation;
    private EventListener mListener;
    private boolean mWatchingForEvents = false;
    /**
     * Starts as an empty list so onStart can size the window even if no items were set.
     */
    private List<? extends SearchResultItem> mItems = new ArrayList<>();
    /**
     * Read only in onCreateView, so enableDismissButton must be called before the view is created
     * to have any effect.
     */
    private boolean enableDismissButton;

    public interface EventListener {
        void onProductServiceSelected(DBProductService item);
        void onDialogDismissed();
    }

    /**
     * Must be called before onCreateView, which hands this list reference to the items fragment;
     * onStart also uses its size for the window height.
     */
    public void setSearchResultItems(List<? extends SearchResultItem> items) {
        mItems = items;
    }

    public void setAnchorLocation(int[] anchorLocation) {
        this.anchorLocation = anchorLocation;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * With TOP|LEFT gravity, params.x and params.y are offsets from the screen's top-left, so the
     * popup sits 16 dp left of and 3 dp below the anchor point. Without an anchor the dialog keeps
     * its default placement.
     */
    private void setDialogPosition() {
        if (anchorLocation == null) {
            return;
        }

        final int left = anchorLocation[0];
        final int top = anchorLocation[1];

        final Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }

        window.setGravity(Gravity.TOP | Gravity.LEFT);

        WindowManager.LayoutParams params = window.getAttributes();

        params.x = left - GraphicsHelper.dpToPx(getActivity(), 16);
        params.y = top + GraphicsHelper.dpToPx(getActivity(), 3);

        window.setAttributes(params);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        if (window != null) {
            // The title feature has to be removed before the dialog's content is set, which is why
            // this happens at dialog creation rather than in onStart.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        final float density = ICDevice.getScreenDensity();
        final int windowWidth = (int)(DIALOG_WIDTH_DISPLAY * density);
        // Height covers at least three rows and at most 400 dp, plus 5 dp. Example: 2 items gives
        // max(3,2)=3, 300, min(300,400)=300, +5=305, times density 2.0 is 610 px; 10 items gives
        // 1000, capped to 400, so 405 dp. An empty list is sized like three rows.
        final int windowHeight = (int)((Math.min(Math.max(3, mItems.size()) * ITEM_HEIGHT, DIALOG_HEIGHT_DISPLAY) + 5) * density);

        Window window = getDialog().getWindow();

        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Dims the content behind the popup by 30 percent; the flag is OR-ed in so that other
            // window flags stay set.
            params.dimAmount = 0.3f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setLayout(windowWidth, windowHeight);
            window.setAttributes(params);
        }

        setListeningToEvents(true);
    }

    @Override
    public void onStop(){
        super.onStop();

        setListeningToEvents(false);
    }

    /**
     * The early return makes a repeated call with the same value a no-op.
     */
    private void setListeningToEvents(boolean listenForEvents) {
        if (mWatchingForEvents == listenForEvents) return;

        mWatchingForEvents = listenForEvents;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.popup_search_results, container, false);

        // The navigation fragment is placed first, and the results list is pushed onto it later so
        // that it appears inside that navigation stack.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, mNavigationFragment)
                .commit();

        Button dismissButton = (Button) rootView.findViewById(R.id.dismiss_button);

        int visibilityFlag = enableDismissButton ? View.VISIBLE : View.GONE;
        dismissButton.setVisibility(visibilityFlag);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchResultsPopupFragment.this.dismiss();
            }
        });

        mItemsFragment.setSearchResultItems(mItems);
        // Selection is forwarded and the popup dismissed only when a listener is set; with no
        // listener, a tap leaves the popup open.
        mItemsFragment.setListener(new ItemSearchResultsFragment.EventListener() {
            @Override
            public void onProductServiceSelected(DBProductService item) {
                if (mListener != null) {
                    mListener.onProductServiceSelected(item);
                    SearchResultsPopupFragment.this.dismiss();
                }
            }
        });

        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);

        // commit() runs the replace asynchronously, so the push waits 100 ms to give the
        // navigation fragment time to be attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNavigationFragment.pushFragmentAnimated(mItemsFragment, false);
            }
        }, 100);

        // Positions the window here, after onCreateDialog has created the dialog that getDialog
        // returns.
        setDialogPosition();

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including the one after a selection, so the listener then
        // receives onProductServiceSelected followed by onDialogDismissed.
        super.onDismiss(dialog);

        if (mListener != null) {
            mListener.onDialogDismissed();
        }
    }

    public void enableDismissButton(boolean isDismissButtonEnabled) {
        this.enableDismissButton = isDismissButtonEnabled;
    }
}
