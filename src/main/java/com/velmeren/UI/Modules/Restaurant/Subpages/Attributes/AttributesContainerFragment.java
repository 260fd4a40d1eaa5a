/*
 * Hosts a restaurant menu item's attribute form inside a navigation child fragment and relays the
 * form's button events to an outer listener. onCreateView builds the form lazily through
 * getAttributesFragment, wires the relay listener, pushes the form onto mAttributesNavigation and
 * places that navigation in attributes_container. Switching the modifiers layout after the view
 * exists pops the current form and pushes a freshly built form of the other kind. Relayed events
 * report this container, not the inner form, as their source.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.BaseAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;

public class AttributesContainerFragment extends BaseAttributesContainerFragment
		implements MenuItemAttributesContainer {
	/**
	 * Built lazily by getAttributesFragment, so getMenuItemAttributesForm returns null until the
	 * form has been built.
	 */
	private RestaurantAttributesFragment mAttributesFragment;
	private MenuItemAttributesContainer.ItemControlsListener mItemControlsListener;
	/**
	 * Picks AttributesWithModifiersFragment or AttributesFragment at the next lazy build.
	 */
	private boolean mUseModifiersLayout;

	public boolean isUsingModifiersLayout() {
		return mUseModifiersLayout;
	}

	public void setUseModifiersLayout(boolean mUseModifiersLayout) {
		// Returning early when the value is unchanged avoids rebuilding and re-pushing an
		// identical form.
		if (this.mUseModifiersLayout == mUseModifiersLayout) {
			return;
		}

		this.mUseModifiersLayout = mUseModifiersLayout;

		// Before the view exists only the flag is stored, and onCreateView later builds the
		// matching form.
		if (getView() == null) {
			return;
		}

		// Pops only when a form exists, so this container keeps at most one form on the navigation
		// stack.
		if (mAttributesFragment != null) {
			mAttributesNavigation.popFragmentAnimated(false);
		}
		// Clearing the field forces getAttributesFragment to build a form matching the new flag,
		// which then needs the relay listener set again.
		mAttributesFragment = null;
		getAttributesFragment().setListener(mItemAttributesControlsListener);
		mAttributesNavigation.pushFragmentAnimated(getAttributesFragment(), false);

		setupNavigationItems();
	}

	@Override
	protected BaseAttributesFragment getAttributesFragment() {
		if (mAttributesFragment == null) {
			if (isUsingModifiersLayout())
				mAttributesFragment = new AttributesWithModifiersFragment();
			else
				mAttributesFragment = new AttributesFragment();
		}
		return mAttributesFragment;
	}

	/**
	 * Forwards each form event to the outer listener with this container as the source, and drops
	 * the event when no listener is set.
	 */
	private MenuItemAttributesContainer.ItemControlsListener mItemAttributesControlsListener = new ItemControlsListener() {

		@Override
		public void onSaveButtonClicked(MenuItemAttributesContainer container) {
			if (getControlsListener() != null) {
				getControlsListener().onSaveButtonClicked(AttributesContainerFragment.this);
			}
		}

		@Override
		public void onDeleteButtonClicked(MenuItemAttributesContainer container) {
			if (getControlsListener() != null) {
				getControlsListener().onDeleteButtonClicked(AttributesContainerFragment.this);
			}
		}

		@Override
		public void onDuplicateButtonClicked(MenuItemAttributesContainer container) {
			if (getControlsListener() != null) {
				getControlsListener().onDuplicateButtonClicked(AttributesContainerFragment.this);
			}
		}

		@Override
		public void onVoidButtonClicked(MenuItemAttributesContainer container) {
			if (getControlsListener() != null) {
				getControlsListener().onVoidButtonClicked(AttributesContainerFragment.this);
			}
		}

		@Override
		public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer container, DBOrderItem item, DBOrderItem originalItem) {
			if (getControlsListener() != null) {
				getControlsListener().onDuplicateAndVoidOriginal(AttributesContainerFragment.this, item, originalItem);
			}
		}

		@Override
		public void onViewRecipeButtonClicked(MenuItemAttributesContainer container, String orderItemId) {
			if (getControlsListener() != null) {
				getControlsListener().onViewRecipeButtonClicked(AttributesContainerFragment.this, orderItemId);
			}
		}
	};

	@Override
	public void close() {
		notifyListenerOnCloseEvent();
	}

	@Override
	public void setItemControlsListener(ItemControlsListener listener) {
		mItemControlsListener = listener;
	}

	private ItemControlsListener getControlsListener() {
		return mItemControlsListener;
	}

	@Override
	public RestaurantAttributesFragment getMenuItemAttributesForm() {
		return mAttributesFragment;
	}

	@Override
	protected View.OnClickListener getOnCancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyListenerOnCloseEvent();
			}
		};
	}

	@Override
	protected View.OnClickListener getOnDoneListener() {
		// Done acts like the form's save button and reports a save with this container as the
		// source.
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getControlsListener() != null) {
					getControlsListener().onSaveButtonClicked(AttributesContainerFragment.this);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The listener is set before the push so that the relay receives every event the form
		// sends.
		getAttributesFragment().setListener(mItemAttributesControlsListener);
		mAttributesNavigation.pushFragmentAnimated(getAttributesFragment(), false);
		// The navigation fragment is itself a child fragment and fills the layout's
		// attributes_container.
		getChildFragmentManager().beginTransaction().replace(R.id.attributes_container, mAttributesNavigation).commit();
		return view;
	}

	@Override
	protected int getLayoutResourceId() { return R.layout.fragment_restaurant_attributes_container; }

}
