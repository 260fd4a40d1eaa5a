/*
 * Shows the top-level menus that are available right now as a horizontal single-choice list and
 * tells the listener which menu is picked. getCursorRequest and getSearchSelection build a query
 * that filters menus by weekday, time of day and date. The base class runs the query and calls
 * createItemView and bindView for each row. Broadcasts about menu changes reset the selection, and
 * company changes reload rows only when the image setting flips. After creation, on resume and
 * after a reset, the first row is checked and reported to the listener after a short delay.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.TwoWayView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TopLevelMenusFragment extends CursorFragment {
	
	/**
	 * The host implements this to receive the DBMenu behind a clicked or auto-selected row.
	 */
	public interface EventListener extends ICFragment.EventListener {
		void onMenuSelected(DBMenu menu);
	}
	
	private TwoWayView mMenusView;
    /**
     * Mirrors the current company's image setting and decides how bindView lays out every row.
     */
    private boolean mShowImages;
    private BroadcastReceiver mMenusDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetSelection();
        }
    };
    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (updateItemImagesVisibility()) {
                reloadData();
            }
        }
    };
	
	@Override
	protected void observeBroadcasts(boolean enable) {
		BroadcastManager.observeBroadcast(enable,
				SyncableEntity.getDataDidChangeEventName(DBMenu.class),
				mMenusDidChangeReceiver);
        BroadcastManager.observeBroadcast(enable,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                mCompanyChangedReceiver);
	}

    /**
     * Returns true only when the flag actually changes, so the company receiver reloads rows only
     * when the layout must change. A missing company counts as "no images".
     */
    public boolean updateItemImagesVisibility() {
        DBCompany company = DBCompany.currentCompany();
        boolean showImages = company != null && company.showCategoryAndProductImagesOnRegister;
        if (mShowImages != showImages) {
            mShowImages = showImages;
            return true;
        }
        return false;
    }

    /**
     * Gives the fragment an empty arguments bundle from the start.
     */
    public TopLevelMenusFragment() {
        setArguments(new Bundle());
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), container, false);

		// Converts 12 dp to pixels; at density 3.0 this is 36 px between items.
		final int itemMargin = (int)(getActivity().getResources().getDisplayMetrics().density * 12);
        
		mMenusView = view.findViewById(R.id.twoWayView);
		mMenusView.setItemMargin(itemMargin);
		mMenusView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        mMenusView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                notifyListenerMenuSelectedAtIndex(position);
            }
        });

        invalidateView();
        // Sets the initial image flag before any rows are bound. The return value is ignored here
        // because no data has loaded yet.
        updateItemImagesVisibility();
		
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		resetSelection();
    }

    /**
     * Pops the navigation stack to its root without animation, then checks the first menu and
     * reports it.
     */
    public void resetToInitialState() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popToRootFragmentAnimated(false);
        }

        updateSelection(0, true);
    }

    /**
     * Acts only while this fragment is the root of its navigation stack. It clears the checked row
     * and reloads, then selects row 0 after 300 ms. If the list is empty or the cursor is closed
     * by then, the guards in updateSelection make that step do nothing.
     */
    public void resetSelection() {
        if (getNavigationFragment() != null && getNavigationFragment().getFragments().get(0) == this) {
            mMenusView.clearChoices();

            reloadData();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSelection(0, true);
                }
            }, 300);
        }
    }

    /**
     * Ignores a closed or missing cursor and any position outside the adapter's range, so calling
     * it with 0 on an empty list is harmless.
     */
    private void updateSelection(int position, boolean selected) {
        if (getCursor() != null && !getCursor().isClosed() && position >= 0 && position < mMenusView.getAdapter().getCount()) {
            mMenusView.setItemChecked(position, selected);
            notifyListenerMenuSelectedAtIndex(position);
        }
    }

    /**
     * Moves the shared cursor to the row, reads its _id and loads the full DBMenu from it. It
     * needs both a listener and a cursor.
     */
    private void notifyListenerMenuSelectedAtIndex(int position) {
        if (getListener() != null && getCursor() != null) {
            getCursor().moveToPosition(position);
            DBMenu menu = DBMenu.load(DBMenu.class, getCursor().getLong(getCursor().getColumnIndex("_id")));
            getListener().onMenuSelected(menu);
        }
    }

    @Override
    protected CursorRequest getCursorRequest() {
        List<String> selectionArgs = new ArrayList<>();

        // The argument order must match the placeholders: the weekday bit comes first, then the
        // current time once for each of the eight later placeholders.
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        DBMenu.DaysOfWeek daysOfWeek = DBMenu.DaysOfWeek.fromCalendarValue(calendar.get(Calendar.DAY_OF_WEEK));
        // If the weekday can't be mapped, the bit is 0, so "availableByDaysOfWeek & 0 != 0" fails
        // and only menus with no day restriction match.
        selectionArgs.add(String.valueOf(daysOfWeek != null ? daysOfWeek.getBitValue() : 0));
        String currentTimeStr = String.valueOf(currentTime);
        for (int i = 0; i < 8; i++) {
            selectionArgs.add(currentTimeStr);
        }

        return new CursorRequest(DBMenu.class,
                new String[] { "_id", "id",
                                    "menuName", "onlineOrderName",
                                    "availableOnPOS", "availableByDaysOfWeek",
                                    "availabilityStartTime", "availabilityEndTime",
                                    "displayOrder", "imageUrl" },
                getSearchSelection(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                "displayOrder");
    }

    /**
     * The default query keeps only menus flagged for the point of sale.
     */
    protected String getSearchSelection() {
        return getSearchSelection(true);
    }

    protected String getSearchSelection(boolean availableOnPOSOnly) {
        // Both variants use the same placeholders, so the same selection arguments work with or
        // without the prefix.
        String availableOnPOSPrefix = availableOnPOSOnly ? "availableOnPOS = 1 AND " : "";

        // Only top-level menus (parentId 0 or null) that are not deleted are kept. A day mask of 0
        // means every day. All times are compared as local HH:MM, so only the time of day counts.
        // For example, start 22:00 and end 02:00 matches at 23:30 because start <= now, and at
        // 01:00 because end > now. Start 08:00 and end 11:00 matches from 08:00 up to 10:59. When
        // only one bound is set, the service block checks just that bound. Date limits compare
        // whole local days and include both ends.
        String fullQuery = availableOnPOSPrefix
                + "isDeleted == 0 "
                + "AND (parentId == 0 OR parentId IS NULL) "
                + "AND (availableByDaysOfWeek = 0 OR availableByDaysOfWeek & ? != 0) "
                // Time availability (e.g. Breakfast Items)
                + "AND ("
                // If start or end time is not set
                + "availabilityStartTime is null OR availabilityEndTime is null "
                + "OR ("
                // If start time is before end time, meaning service works within the day
                + "time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) >= time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime'))"
                    + " AND time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime')) <= time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))"
                    + " AND time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) > time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))"
                + ") "
                + "OR ("
                // If end time is before start time, meaning service works across midnight
                + "time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) < time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime'))"
                    + " AND ("
                    + "time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime')) <= time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime')) "
                    + "OR time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) > time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))"
                    + ")"
                + ")"
                + ") "
                // Service availability (e.g. Lunch)
                + "AND ("
                // If only one of start and end time is set
                + "availabilityStartTime is null OR availabilityEndTime is not null "
                + "OR time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime')) <= time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))"
                + ") AND ("
                + "availabilityEndTime is null OR availabilityStartTime is not null "
                + "OR time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) > time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))"
                + ") "
                // Date availability (e.g. Christmas)
                + "AND ("
                + "availabilityStartDate is null OR date(strftime('%Y-%m-%d', availabilityStartDate / 1000, 'unixepoch', 'localtime')) <= date(strftime('%Y-%m-%d', ? / 1000, 'unixepoch', 'localtime'))"
                + ") AND ("
                + "availabilityEndDate is null OR date(strftime('%Y-%m-%d', availabilityEndDate / 1000, 'unixepoch', 'localtime')) >= date(strftime('%Y-%m-%d', ? / 1000, 'unixepoch', 'localtime'))"
                + ")";
        return fullQuery;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        // Checks and reports the first row 200 ms after the activity is created.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSelection(0, true);
            }
        }, 200);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void setupAdapter() {
		// While the list has a selected position, the existing adapter is kept rather than set up
		// again.
		if (mMenusView.getSelectedItemPosition() >= 0) return;

        super.setupAdapter();
	}

    protected int getLayoutResId() {
        return R.layout.fragment_inventory_toplevelmenus;
    }

    @Override
	protected AdapterView getAdapterView() {
		return mMenusView;
	}
    
    @Override
	protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	return inflater.inflate(R.layout.item_inventory_category, parent, false);
	}

	@Override
	protected void bindView(View view, Context context, Cursor cursor) {
        RelativeLayout categoryImageBorder = view.findViewById(R.id.categoryImageBorder);
        TextView imageTextOverlay = view.findViewById(R.id.imageTextOverlay);
		NetworkImageView categoryImageView = view.findViewById(R.id.categoryImageView);
        TextView titleTextView = view.findViewById(R.id.titleTextView);
        View topSpace = view.findViewById(R.id.topSpace);

		// Each bound row reads menuName and imageUrl, so both columns must stay in the projection
		// of getCursorRequest.
		final String title = cursor.getString(cursor.getColumnIndex("menuName"));
        String imageUrl = cursor.getString(cursor.getColumnIndex("imageUrl"));

		// Clears any image left over from a recycled row before deciding what this row shows.
		categoryImageView.setImageUrl(null, null);
        titleTextView.setText(title);
        int fontSizeRes = mShowImages ? R.dimen.fixed_large_font_size : R.dimen.fixed_medium_font_size;
        imageTextOverlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(fontSizeRes));
        // With images on, the overlay shows a placeholder built from the name until a real URL
        // replaces it. With images off, the overlay holds the full title, and the separate title
        // and image views are hidden.
        imageTextOverlay.setText(mShowImages ? DBProductService.placeholderFromName(title) : title);
		if (mShowImages && imageUrl != null) {
            categoryImageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
            imageTextOverlay.setText(null);
        }

		topSpace.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
		categoryImageView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
		titleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        float density = getActivity().getResources().getDisplayMetrics().density;
        // The square tile is 86 dp with images and 110 dp without. At density 2.0 that gives 172
        // px and 220 px.
        int size = (int) ((mShowImages ? 86 : 110) * density);
        ViewGroup.LayoutParams lp = categoryImageBorder.getLayoutParams();
        lp.height = size;
        lp.width = size;
        categoryImageBorder.setLayoutParams(lp);
	}
	
	@Override
	public EventListener getListener() {
		return (EventListener) super.getListener();
	}

    private void invalidateView() {

    }
}
