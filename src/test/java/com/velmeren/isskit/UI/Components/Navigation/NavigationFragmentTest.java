/*
 * Tests NavigationFragment on a bare Activity. setUp adds a fresh navigation to the content view
 * and idles the main looper, so it is attached before any page goes in. Pages are minimal
 * ICFragments whose titles are set through their navigation items, and shownTitle reads the bar's
 * first TextView. Each test pushes pages without animation and idles the looper so the fragment
 * transactions run. It then checks the stack, each page's added, visible or hidden state, the
 * page's link back to the navigation and the bar's title.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Stack;

/**
 * The navigation keeps its pages as a stack: the pushed page shows on top, a pop brings back
 * the page below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationFragmentTest {
    /**
     * Public, static and with the default constructor, as the fragment framework needs in order to
     * re-create a fragment. Its view is an empty TextView inside the page, not inside the bar.
     */
    public static class Page extends ICFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new TextView(inflater.getContext());
        }
    }

    private NavigationFragment mNavigation;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so fragments can be added
        // to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mNavigation = new NavigationFragment();
        // commit only queues the transaction; the idle that follows runs it.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, mNavigation).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Page page(String title) {
        Page page = new Page();
        // The title is set before the push, so the bar can show it as soon as the page is on top.
        page.getNavigationItem().setTitle(title);
        return page;
    }

    private String shownTitle() {
        return findTitle(mNavigation.getNavigationBar());
    }

    /**
     * Depth first, the first TextView found wins, even one with an empty text; null is returned
     * when the tree has no TextView at all.
     */
    private static String findTitle(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String title = findTitle(((ViewGroup) view).getChildAt(i));
                if (title != null) {
                    return title;
                }
            }
        }
        return null;
    }

    @Test
    public void pushShowsNewTopAndPopBringsBackThePageBelow() {
        Page first = page("Customers");
        Page second = page("Customer");

        mNavigation.pushFragmentAnimated(first, false);
        mNavigation.pushFragmentAnimated(second, false);
        // One idle runs both queued pushes, in the order they were made.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(second, mNavigation.getTopFragment());
        assertEquals(2, mNavigation.getFragments().size());
        // The push links the page to its navigation, and the pop later clears that link again.
        assertSame(mNavigation, second.getNavigationFragment());
        assertTrue(second.isVisible());
        // The page below stays added but hidden, so a pop can show it again without building it
        // anew.
        assertTrue(first.isHidden());
        assertEquals("Customer", shownTitle());

        mNavigation.popFragmentAnimated(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(first, mNavigation.getTopFragment());
        // The popped page is removed, not just hidden.
        assertFalse(second.isAdded());
        assertNull(second.getNavigationFragment());
        assertTrue(first.isVisible());
        assertEquals("Customers", shownTitle());
    }

    @Test
    public void popToRootKeepsOnlyTheFirstPage() {
        Page root = page("Settings");
        mNavigation.pushFragmentAnimated(root, false);
        mNavigation.pushFragmentAnimated(page("Printers"), false);
        mNavigation.pushFragmentAnimated(page("Printer"), false);
        shadowOf(Looper.getMainLooper()).idle();

        // A single pop to the root removes both pages above it.
        mNavigation.popToRootFragmentAnimated(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, mNavigation.getFragments().size());
        assertSame(root, mNavigation.getTopFragment());
        assertTrue(root.isVisible());
        assertEquals("Settings", shownTitle());
    }

    @Test
    public void settingTheStackAgainWithItsPageKeepsThePageShown() {
        Page page = page("Printers");
        mNavigation.pushFragmentAnimated(page, false);
        shadowOf(Looper.getMainLooper()).idle();

        Stack<ICFragment> stack = new Stack<>();
        stack.add(page);
        // Setting a stack that holds only the page already shown must leave that page added and
        // visible.
        mNavigation.setFragmentsAnimated(stack, false);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(page, mNavigation.getTopFragment());
        assertTrue(page.isAdded());
        assertTrue(page.isVisible());
    }

    @Test
    public void titleChangeOfTheTopPageShowsInTheBar() {
        Page top = page("Appointment");
        mNavigation.pushFragmentAnimated(top, false);
        shadowOf(Looper.getMainLooper()).idle();

        // No idle follows, so the bar must take the new title at once.
        top.getNavigationItem().setTitle("Appointment ($25.00)");

        assertEquals("Appointment ($25.00)", shownTitle());
        // The original title keeps the title the page had before this change.
        assertEquals("Appointment", top.getNavigationItem().getOriginalTitle().toString());
    }
}
