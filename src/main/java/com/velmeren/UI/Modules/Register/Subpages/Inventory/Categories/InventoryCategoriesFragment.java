/*
 * Shows one level of a category tree as a grid. The level's active, non-deleted categories come
 * from the local database through the CursorFragment base. When the current company enables it,
 * the root level also gets a leading "All items" cell. Tapping a category reports it to the
 * listener and, if the category has children and a navigation fragment exists, pushes another
 * instance of this fragment for that parent. The last chosen category id and a position saved in
 * the arguments bundle let the grid re-check the earlier choice after resume, category changes or
 * company changes. The adapter shifts grid positions by one whenever the extra cell is present.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.TwoWayView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InventoryCategoriesFragment extends CursorFragment {
	/**
	 * Marker set as the grid's tag just before getView delegates to bindView, so bindView can tell
	 * the extra "All items" cell apart from a real category row.
	 */
	protected static final String ALL_ITEMS_TAG = "ALL_ITEMS_TAG";
	/**
	 * Arguments key holding the grid position that onActivityCreated re-checks; it is written when
	 * a child level is pushed and cleared to 0 on reset.
	 */
	private static final String SAVED_POSITION = "SAVED_POSITION";
	private Button mBackButton;
	private TwoWayView mGridView;
	private boolean mShowAllCategories;
	private boolean mShowImages;
	private Integer mParentCategoryId;
	private String mAdditionalDisplayFilter;
	/**
	 * The first onDataDidChange is the initial load, so a pending reset is only honoured on later
	 * deliveries.
	 */
	private boolean mFirstTimeDataUpdate = true;
	/**
	 * Set by the company-change receiver; the next data update after that resets the navigation
	 * and selection.
	 */
	private boolean mResetStateOnDataUpdate = false;
	/**
	 * The _id of the last category picked; null when nothing is picked or "All items" was chosen.
	 */
	private Long mSelectedCategoryId;

	/**
	 * An empty bundle is set up front because later code writes SAVED_POSITION into getArguments()
	 * without creating one.
	 */
	public InventoryCategoriesFragment() {
		setArguments(new Bundle());
	}

	public void setAdditionalDisplayFilter(String additionalDisplayFilter) {
		mAdditionalDisplayFilter = additionalDisplayFilter;
	}

	@Override
	protected void observeBroadcasts(boolean shouldObserve) {
		super.observeBroadcasts(shouldObserve);
		BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBCategory.class), mCategoriesDidChangeReceiver);
		BroadcastManager.observeBroadcast(shouldObserve, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
	}

	/**
	 * Reloads only when attached; otherwise the id is simply picked up by getSearchSelection when
	 * the base class builds its request.
	 */
	public void setParentCategoryId(Integer parentCategoryId) {
		mParentCategoryId = parentCategoryId;
		if (getActivity() != null) {
			reloadData();
			invalidateView();
		}
	}

	/**
	 * Scans cursor rows, not grid positions, so the result excludes the extra cell. It returns -1
	 * when the id isn't found or when reading the cursor throws.
	 */
	private int getItemPositionByObjectId(long objectId) {
		try {
			for (int i = 0; i < getCursorAdapter().getCount(); i++) {
				Cursor cursor = (Cursor)getCursorAdapter().getItem(i);
				if (objectId == cursor.getLong(cursor.getColumnIndex("_id"))) {
					return i;
				}
			}
		} catch (Exception ignored) {}
		return -1;
	}

	private int getLastCategoryPosition() {
		if (mSelectedCategoryId == null) {
			return 0;
		}

		int position = getItemPositionByObjectId(mSelectedCategoryId);

		// Converts a cursor row to a grid position. Example: the id is found at row 2 with "All
		// items" enabled, giving grid position 3. An unmatched id (-1) becomes 0 in both branches.
		return Math.max(0, mShowAllCategories ? ++position : position);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(getLayoutResId(), container, false);

		mBackButton = (Button)v.findViewById(R.id.categoriesBackButton);

		mGridView = (TwoWayView)v.findViewById(R.id.twoWayView);
		// 12 dp converted to pixels, e.g. 24 px on a density-2.0 screen.
		float density = getActivity().getResources().getDisplayMetrics().density;
		mGridView.setItemMargin((int)(12 * density));
		mGridView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps pass true, so a category with children opens a child level; programmatic
				// restores pass false.
				notifyListenerCategorySelectedAtIndex(position, true);
			}
		});

		if (mBackButton != null) {
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getNavigationFragment() != null) {
						getNavigationFragment().popFragmentAnimated(false);
					}
				}
			});
		}

		invalidateView();
		return v;
	}

	public void onResume() {
		super.onResume();
		restoreSelectionIfNeeded();
	}

	/**
	 * Pops back to the root level, forgets the saved position, and then reports and checks grid
	 * position 0. Position 0 is "All items" (a null category) when that cell is shown, otherwise
	 * the first category.
	 */
	public void resetToInitialState() {
		if (getNavigationFragment() != null) {
			getNavigationFragment().popToRootFragmentAnimated(false);
		}
		getArguments().putInt(SAVED_POSITION, 0);
		notifyListenerCategorySelectedAtIndex(0, false);
		updateSelection(0, true);
	}

	private void restoreSelectionIfNeeded() {
		// Only the fragment at the bottom of the navigation stack restores. Old checked state is
		// cleared and the adapter refreshed before the re-check, which is posted 300 ms later on
		// this thread's looper.
		if (getNavigationFragment() != null && getNavigationFragment().getFragments().get(0) == this) {
			mGridView.clearChoices();
			getCursorAdapter().notifyDataSetChanged();
			final InventoryCategoriesFragment that = this;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					int position = that.getLastCategoryPosition();
					// The listener is only told when a category had been chosen before, but the
					// grid is still checked at the computed position (0 when nothing was chosen).
					if (that.mSelectedCategoryId != null) {
						that.notifyListenerCategorySelectedAtIndex(position, false);
					}
					that.updateSelection(position, true);
				}
			}, 300);
		}
	}

	private void updateSelection(int position, boolean smoothScrollTo) {
		// Without an open cursor there are no rows to check; the bounds test uses the adapter
		// count, which includes the extra cell.
		if (getCursor() == null || getCursor().isClosed()) {
			return;
		}

		if (position >= 0 && position < mGridView.getAdapter().getCount()) {
			mGridView.setItemChecked(position, smoothScrollTo);
			if (smoothScrollTo) {
				mGridView.setSelection(position);
			}
		}
	}

	private void invalidateView() {
		if (mBackButton != null) {
			// The back button only appears on child levels, where a parent id is set.
			mBackButton.setVisibility(mParentCategoryId != null ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onDataDidChange() {
		super.onDataDidChange();
		// Runs resetToInitialState once per company change, then clears the flag so later reloads
		// keep the user's place.
		if (!mFirstTimeDataUpdate && mResetStateOnDataUpdate) {
			resetToInitialState();
			mResetStateOnDataUpdate = false;
		}
		mFirstTimeDataUpdate = false;
	}

	private void notifyListenerCategorySelectedAtIndex(int position, boolean selectChild) {
		if (getListener() == null || getCursor() == null) {
			return;
		}

		// Cleared first so that any early return leaves no stale selection behind.
		mSelectedCategoryId = null;
		int localPosition = position;
		if (mShowAllCategories && mParentCategoryId == null) {
			// first item is "All items"
			if (position == 0) {
				getListener().onCategorySelected(null);
				return;
			}
			// Grid position to cursor row: position 3 maps to row 2, because the extra cell
			// occupies position 0.
			localPosition = position - 1;
		}

		if (!getCursor().isClosed() && getCursor().moveToPosition(localPosition)) {
			mSelectedCategoryId = getCursor().getLong(getCursor().getColumnIndex("_id"));
			// The full category is loaded by _id; if it no longer exists, the listener is not
			// called.
			DBCategory category = DBCategory.load(DBCategory.class, mSelectedCategoryId);
			if (category == null) {
				return;
			}

			NavigationFragment navFragment = getNavigationFragment();
			// The child level shares this fragment's listener. This grid's position is saved in
			// its own arguments before the push, so onActivityCreated can re-check it later.
			if (navFragment != null && category.getChildCategoriesCount() > 0 && selectChild) {
				InventoryCategoriesFragment fragment = new InventoryCategoriesFragment();
				fragment.setListener(getListener());
				fragment.setParentCategoryId(category.id);
				getArguments().putInt(SAVED_POSITION, position);
				navFragment.pushFragmentAnimated(fragment, false);
			}

			// The listener hears about the category whether or not a child level was pushed.
			getListener().onCategorySelected(category);
		}
	}

	private void backButtonPressed() {
		if (getNavigationFragment() != null) {
			getNavigationFragment().popFragmentAnimated(false);
		}
	}

	@Override
	protected CursorFragment.CursorRequest getCursorRequest() {
		String selection = getSearchSelection();
		// _id drives position lookups and selection, displayOrder sets the sort order, and the
		// remaining columns feed bindView.
		String[] columnsToLoad = { "_id", "id", "name", "displayOrder", "imageUrl", "buttonColor" };
		return new CursorRequest(DBCategory.class, columnsToLoad, selection, null, "displayOrder");
	}

	/**
	 * Builds the SQL WHERE clause. Example: parent 5 with no extra filter gives "isDeleted == 0
	 * AND isActive = 1 AND parentCategoryId == 5". The root level matches a parent that is NULL or
	 * 0. Any additional filter is appended verbatim, so it must be valid SQL.
	 */
	protected String getSearchSelection() {
		String selection = TextUtils.isEmpty(mAdditionalDisplayFilter) ?
				"isDeleted == 0 AND isActive = 1" :
				"isDeleted == 0 AND isActive = 1 AND " + mAdditionalDisplayFilter;
		return (mParentCategoryId != null ?
				selection + " AND parentCategoryId == " + mParentCategoryId.toString() :
				selection + " AND (parentCategoryId IS NULL OR parentCategoryId == 0)"
		);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final int position = getArguments() != null ? getArguments().getInt(SAVED_POSITION) : 0;
		// Only the root level restores from the saved position, and only when the grid has no
		// selection yet; the check runs 200 ms later.
		if (mParentCategoryId == null && mGridView.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
			final InventoryCategoriesFragment that = this;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					that.updateSelection(position, true);
				}
			}, 200);
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void setupAdapter() {

		// Skips adapter setup entirely when the grid already has a selection.
		if (mGridView.getSelectedItemPosition() >= 0) {
			// a selection already exists, onActivityCreated method will restore the position
			return;
		}

		// Company flags must be read before the adapter is built, because getCount and bindView
		// consult them.
		setupCompanySettings();

		super.setupAdapter();
	}

	protected CursorAdapter createCursorAdapter() {
		return new CategoriesCursorAdapter(this, getActivity(), null);
	}

	private void setupCompanySettings() {
		DBCompany company = DBCompany.currentCompany();
		// Both flags are false when there is no current company.
		mShowAllCategories = !(company == null || !company.showCategoryAllOnRegister);
		mShowImages = !(company == null || !company.showCategoryAndProductImagesOnRegister);
	}

	private class CategoriesCursorAdapter extends CustomCursorAdapter {
		public CategoriesCursorAdapter(CursorFragment fragment, Context context, Cursor c) {
			super(fragment, context, c);
		}

		@Override
		public int getCount() {
			// The extra cell is added only at the root with the setting on and at least one
			// category, so an empty result stays empty.
			boolean firstIsAllCategories = mShowAllCategories && super.getCount() > 0 && mParentCategoryId == null;
			return firstIsAllCategories ? super.getCount() + 1 : super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean firstIsAllCategories = mShowAllCategories && getCount() > 0 && mParentCategoryId == null;
			boolean isAllItemsTag = firstIsAllCategories && position == 0;
			// Grid positions 0 and 1 both map to cursor row 0. The tag set below is what makes
			// bindView render position 0 as "All items".
			int realPosition = firstIsAllCategories ? Math.max(0, position - 1) : position;
			getAdapterView().setTag(isAllItemsTag ? ALL_ITEMS_TAG : null);
			return super.getView(realPosition, convertView, parent);
		}
	}

	/**
	 * Re-reads the company flags, schedules a reset for the next data update, and reloads the
	 * cursor.
	 */
	private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setupCompanySettings();
			mResetStateOnDataUpdate = true;
			reloadData();
		}
	};

	/**
	 * After category data changes, the root level re-applies its previous selection.
	 */
	private BroadcastReceiver mCategoriesDidChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			restoreSelectionIfNeeded();
		}
	};

	@Override
	protected AdapterView getAdapterView() {
		return mGridView;
	}

	@Override
	protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.item_inventory_category, parent, false);
	}

	@Override
	protected void bindView(View view, Context context, Cursor cursor) {
		NetworkImageView imageView = (NetworkImageView)view.findViewById(R.id.categoryImageView);
		TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
		TextView overlayTextView = (TextView)view.findViewById(R.id.imageTextOverlay);
		View topSpaceView = view.findViewById(R.id.topSpace);
		View colorView = view.findViewById(R.id.categoryColorView);

		// Only the extra cell has no image; its name comes from a string resource instead of the
		// cursor.
		boolean isAllItems = (getAdapterView().getTag() != null && getAdapterView().getTag().equals(ALL_ITEMS_TAG)),
				noImage = isAllItems, showImages = mShowImages;

		String imageUrl = noImage ?
				null :
				cursor.getString(cursor.getColumnIndex("imageUrl"));
		String name = noImage ?
				getResources().getString(R.string.register_inventory_categories_all_items) :
				cursor.getString(cursor.getColumnIndex("name"));

		// configure image view
		if (showImages) {
			titleTextView.setText(name);
			// Clears the old URL so a recycled cell never keeps the previous image when the new
			// row has none.
			imageView.setImageUrl(null, null);
			if (imageUrl != null) {
				imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
			}
		}
		topSpaceView.setVisibility(showImages ? View.VISIBLE : View.GONE);
		imageView.setVisibility(showImages ? View.VISIBLE : View.GONE);
		titleTextView.setVisibility(showImages ? View.VISIBLE : View.GONE);

		// configure overlay
		boolean placeholderDisplayed = !showImages || imageUrl == null;
		String overlayText = showImages ? DBProductService.placeholderFromName(name) : name;
		overlayTextView.setText(overlayText);
		overlayTextView.setVisibility(placeholderDisplayed ? View.VISIBLE : View.GONE);
		overlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				showImages ? R.dimen.fixed_large_font_size : R.dimen.fixed_medium_font_size));

		// configure color under image
		int colorIndex = cursor.getColumnIndex("buttonColor");
		// The tint is omitted when an image is shown, when the color is NULL, or when the color is
		// white.
		if ((showImages && imageUrl != null) || cursor.isNull(colorIndex) || cursor.getInt(colorIndex) == Color.WHITE) {
			colorView.setBackground(null);
		} else {
			int originalColor = cursor.getInt(colorIndex);
			// Drops any alpha and then inserts B3 as the alpha byte. Example: 0xFF336699 becomes
			// "#336699" and then "#B3336699".
			originalColor &= 0x00FFFFFF;
			colorView.setBackgroundColor(Color.parseColor(String.format("#%06X", originalColor).replace("#", "#B3")));
		}
	}

	public EventListener getListener() {
		// The listener set on this fragment must implement EventListener, or this cast fails.
		return (EventListener)super.getListener();
	}

	protected int getLayoutResId() {
		return R.layout.fragment_inventory_categories;
	}

	/**
	 * A null category means "All items" was chosen.
	 */
	public static interface EventListener extends ICFragment.EventListener {
		void onCategorySelected(DBCategory category);
	}
}
