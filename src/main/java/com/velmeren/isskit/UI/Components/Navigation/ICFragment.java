/*
 * Base page fragment. Its NavigationItem is created once with the fragment and kept for its whole
 * life, while the owning NavigationFragment is set and cleared through willMoveToParent. Receivers
 * that extend UiThreadBroadcastReceiver get their intents on the main thread, whichever thread
 * delivered them. Resume and pause call the observeBroadcasts hook, and the focus and keyboard
 * helpers do nothing when the page has no view.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * A page of the app: it may sit in a NavigationFragment's stack, carries the NavigationItem that
 * the navigation bar shows for it, tells its listener about its events and observes its
 * broadcasts while it is resumed.
 */
public class ICFragment extends Fragment {

    /**
     * Base of the listener interfaces of the pages.
     */
    public interface EventListener {
    }

    /**
     * A receiver whose handleIntent always runs on the main thread.
     */
    public static abstract class UiThreadBroadcastReceiver extends BroadcastReceiver {
        /**
         * One handler on the main looper, shared by all receivers; posting to it runs handleIntent
         * on the UI thread.
         */
        private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // On the main thread handleIntent runs at once; on any other thread it is posted and
            // runs later, after onReceive has returned.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                handleIntent(context, intent);
            } else {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleIntent(context, intent);
                    }
                });
            }
        }

        public abstract void handleIntent(Context context, Intent intent);
    }

    private EventListener mListener;
    /**
     * Final, so the navigation bar always reads the same item object for this page, and settings
     * made before the page is pushed are kept.
     */
    private final NavigationItem mNavigationItem = new NavigationItem();
    private NavigationFragment mNavigationFragment;

    public EventListener getListener() {
        return mListener;
    }

    /**
     * The listener is stored as given; subclasses such as NavigationFragment narrow its type when
     * they read it.
     */
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public NavigationItem getNavigationItem() {
        return mNavigationItem;
    }

    /**
     * The navigation whose stack holds this page, or null.
     */
    public NavigationFragment getNavigationFragment() {
        return mNavigationFragment;
    }

    /**
     * Called by the navigation as it pushes (parent) or pops (null) this page.
     */
    protected void willMoveToParent(NavigationFragment parent) {
        mNavigationFragment = parent;
    }

    /**
     * Whether the navigation shows its bar over this page (the page's navigation item).
     */
    public boolean isNavigationBarVisible() {
        return mNavigationItem.isVisible();
    }

    public void setNavigationBarVisible(boolean visible) {
        mNavigationItem.setVisible(visible);
    }

    /**
     * A plain page is blank: an empty view, shown and hidden in a navigation's stack as any page's
     * (a page without a view makes the fragment transition that shows it throw).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * The page's view; throws when it has none (not created yet, or destroyed).
     */
    public final View requireView() {
        View view = getView();
        if (view == null) {
            throw new IllegalStateException("Fragment " + this + " did not return a View from onCreateView() or this was called before onCreateView().");
        }
        return view;
    }

    /**
     * Takes the focus from whatever view of the page has it.
     */
    public void clearFocus() {
        View view = getView();
        // findFocus returns the focused view inside the page's hierarchy, or null when none has
        // focus.
        View focused = view != null ? view.findFocus() : null;
        if (focused != null) {
            focused.clearFocus();
        }
    }

    /**
     * Starts (true) or stops (false) observing the page's broadcasts: on resume and on pause.
     */
    protected void observeBroadcasts(boolean observe) {
    }

    @Override
    public void onResume() {
        super.onResume();
        observeBroadcasts(true);
    }

    @Override
    public void onPause() {
        // Receivers are unregistered before the base pause, the reverse of the order used in
        // onResume.
        observeBroadcasts(false);
        super.onPause();
    }

    public void hideKeyboard() {
        View view = getView();
        // Without a view there is no window token, and without an activity there is no system
        // service to ask, so the method returns.
        if (view == null || getActivity() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Flag 0 hides the keyboard whether it was shown implicitly or explicitly.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
