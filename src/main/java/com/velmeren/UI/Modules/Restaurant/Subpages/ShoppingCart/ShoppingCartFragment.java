/*
 * Shows a restaurant order as a scrolling list of pinned customer section rows, item rows and
 * discount rows, next to a totals list whose total row also works as the charge or hold button.
 * setOrder and onCreateView both call setupAdapters, which binds fresh adapters to the current
 * order. invalidateView then refreshes the header labels and calls notifyDataSetChanged, and that
 * call is where OrderItemsAdapter rebuilds its rows from the order. Every change of order type,
 * whether it comes from the popup, the header row or a data-change broadcast, goes through
 * onOrderTypeSelected. That method resets the delivery fee when the type id changes, pushes the
 * order to the kitchen display and refreshes the view. Taps on rows and buttons are forwarded to
 * the EventListener.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.BaseShoppingCartFragment;
import com.velmeren.UI.Modules.Restaurant.OrderType.BaseOrderTypesFragment;
import com.velmeren.UI.Modules.Restaurant.OrderType.OrderTypePopup;
import com.velmeren.UI.Shared.Components.Adapters.OrderTotalsAdapter;
import com.velmeren.UI.Shared.Controls.ICButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The fragment is its own item-click, long-click and order-type listener. Row view types are 0 for
 * an order item, 1 for a customer section and 2 for a discount.
 */
public class ShoppingCartFragment extends BaseShoppingCartFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, BaseOrderTypesFragment.EventListener {

	/**
	 * getListener casts the base listener to this interface, so whatever listener the base class
	 * holds must implement it, or every getListener call throws a ClassCastException.
	 */
	public interface EventListener extends BaseShoppingCartFragment.EventListener {
		void onCustomerSelected(int groupNumber, DBCustomer customer);
		void onCustomerCleared(int groupNumber);
		void onSendToKitchenClicked();
		void onPrintBillClicked();
		void onSplitBillClicked();
	}

	/**
	 * Form row that displays the order type name; tapping it opens the order type popup.
	 */
	private TextViewFormItem  mOrderTypeItem;

	private Button mSendToKitchenButton;
	private Button mPrintBillButton;
	/**
	 * Section rows (view type 1) stay pinned at the top while their items scroll beneath them.
	 */
	private PinnedSectionListView mListView;

	@Override
	public EventListener getListener() {
		return (EventListener) super.getListener();
	}

	@Override
	protected void observeBroadcasts(boolean observe) {
		super.observeBroadcasts(observe);

		// The same flag registers or unregisters the order-type receiver, so it follows the base
		// class's observe and unobserve calls.
		BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBOrderType.class), mOrderTypeDataDidChangeReceiver);
	}

	@Override
	protected void onDataLoadingStateChanged(BaseShoppingCartFragment.State state) {
		// Only redraws the visible rows, so the section progress bar matches the loading state
		// without rebuilding the row list.
		mListView.invalidateViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shoping_cart, container, false);

		mAdditionalOrderSubpagesButton = (Button) rootView.findViewById(R.id.additionalOrderSubpagesButton);
		mOrderDiscountButton = (Button) rootView.findViewById(R.id.orderDiscountButton);
		mSendToKitchenButton = (Button) rootView.findViewById(R.id.sendOrderToKitchenButton);
		mPrintBillButton = (Button) rootView.findViewById(R.id.printBillButton);

		mListView = (PinnedSectionListView) rootView.findViewById(R.id.list_view);
		mOrderTotalsListView = (ListView) rootView.findViewById(R.id.orderTotalsListView);
		mOrderNumberTextView = (TextView) rootView.findViewById(R.id.dailyOrderNumber);
		mClearOrderButton = (Button) rootView.findViewById(R.id.clearOrderButton);

		mOrderTypeItem = (TextViewFormItem) rootView.findViewById(R.id.orderTypeItem);

		mPutOrderOnHoldButton = (ICButton) rootView.findViewById(R.id.putOrderOnHoldButton);
		mPutOrderOnHoldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performChargeButtonAction(v);
			}
		});

		mAdditionalOrderSubpagesButton.setOnClickListener(mAdditionalSubpagesButtonClickListener);
		mOrderDiscountButton.setOnClickListener(mOrderDiscountButtonClickListener);

		mClearOrderButton.setOnClickListener(mOrderControlClickListener);
		mPrintBillButton.setOnClickListener(mOrderControlClickListener);
		mSendToKitchenButton.setOnClickListener(mOrderControlClickListener);

		// With no current company, both flags are false and the layout falls to the last branch of
		// every choice below.
		DBCompany company = DBCompany.currentCompany();
		boolean isFullServiceRestaurant = company != null && company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
		boolean isQuickServiceRestaurant = company != null && company.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant;

		// Full service shows print bill and send to kitchen and hides hold. Quick service hides
		// print bill, makes send to kitchen INVISIBLE so it still takes up space, and shows hold.
		// Any other type removes both buttons and shows hold.
		mPrintBillButton.setVisibility(isFullServiceRestaurant ? View.VISIBLE : View.GONE);
        mSendToKitchenButton.setVisibility(isFullServiceRestaurant
			? View.VISIBLE
			: isQuickServiceRestaurant
				? View.INVISIBLE
          		: View.GONE);
        mPutOrderOnHoldButton.setVisibility(isFullServiceRestaurant ? View.GONE : View.VISIBLE);

		mOrderTypeItem.showTitle(false);
		mOrderTypeItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrderTypePopup(null);
			}
		});
		// Applies the default order type at creation; onOrderTypeSelected does nothing if no order
		// is set yet.
		onOrderTypeSelected(DBOrderType.getDefaultOrderType());

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);

		// The adapters must be attached before invalidateView, because invalidateView fills the
		// item list through notifyDataSetChanged.
		setupAdapters();
		invalidateView();

		return rootView;
	}

	/**
	 * Hands the base overload a Runnable that decides between charge and hold. Only the hold
	 * button counts as pendingStoredOrders; other views, such as the totals row, do not. With
	 * PutOnHold the hold button charges and other views hold. With Charge, or any other value, the
	 * hold button holds and other views charge. invalidateView labels the hold button to match
	 * this swap.
	 */
	private void performChargeButtonAction(final View view) {
		performChargeButtonAction(view, new Runnable() {
			@Override
			public void run() {
				boolean pendingStoredOrders = view == mPutOrderOnHoldButton;
				switch (DBCompany.getChargeButtonAction()) {
					case PutOnHold:
						if (pendingStoredOrders) {
							getListener().onChargeButtonPressed();
						} else {
							getListener().onHoldButtonPressed();
						}
						break;
					case Charge:
					default:
						if (pendingStoredOrders) {
							getListener().onHoldButtonPressed();
						} else {
							getListener().onChargeButtonPressed();
						}
				}
			}
		});
	}

	/**
	 * Preselects the order's current type. A choice goes through the same onOrderTypeSelected as
	 * other sources, and the callback, when given, runs only after a type is chosen, not when the
	 * popup is dismissed.
	 */
	public void showOrderTypePopup(final Runnable callback) {
		OrderTypePopup popup = new OrderTypePopup();
		popup.setListener(new BaseOrderTypesFragment.EventListener() {
			@Override
			public void onOrderTypeSelected(DBOrderType orderType) {
				ShoppingCartFragment.this.onOrderTypeSelected(orderType);

				if (callback != null) {
					callback.run();
				}
			}
		});
		DBOrder order = getOrder();
		popup.setSelectedOrderType(order == null ? null : order.getOrderType());
		popup.show(getFragmentManager(), "OrderType");
	}

	@Override
	protected ArrayList<View> getControlsToDisableOnChargeAction() {
		// Extends the base list, so print bill and send to kitchen are disabled together with the
		// base controls during a charge.
		ArrayList<View> viewsToDisable = super.getControlsToDisableOnChargeAction();
		viewsToDisable.add(mPrintBillButton);
		viewsToDisable.add(mSendToKitchenButton);

		return viewsToDisable;
	}

    /**
     * Replaces the order number text only when more than one operation is pending; for 0 or 1 the
     * text stays as it is. The next invalidateView writes over this message.
     */
    public void setOrderPendingOperations(long operationsCount) {
        if (mOrderNumberTextView != null) {
            if (operationsCount > 1) {
                String message = LocalizationManager.getString(R.string.operations_pending_n, operationsCount);
                mOrderNumberTextView.setText(message);
            }
        }
    }

	/**
	 * Builds rows from its order only in notifyDataSetChanged, so a new adapter shows no rows
	 * until that is called, as invalidateView does.
	 */
	private class OrderItemsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

		private List<DBOrderItem.RestaurantOrderItem> restaurantOrderItems = new ArrayList<>();
		private DBOrder mOrder;

		public OrderItemsAdapter(DBOrder order) {
			super();

			mOrder = order;
		}

		public DBOrder getOrder() {
			return mOrder;
		}

		@Override
		public void notifyDataSetChanged() {
			// A new list is built on each call and swapped in before notifying the list. Rows come
			// in the order getRestaurantOrderItems returns them, and each discount item is
			// appended at the end as a type-2 row. For example, two restaurant rows and one
			// discount give three rows, the discount last.
			List<DBOrderItem.RestaurantOrderItem> newList = new ArrayList<>();
			if (mOrder != null) {
				newList.addAll(mOrder.getRestaurantOrderItems());

                for (DBOrderItem item : mOrder.getDiscountItems()) {
                    newList.add(new DBOrderItem.RestaurantOrderItem(item, 2));
                }
			}

			this.restaurantOrderItems = newList;

			super.notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// The view type is the row's own itemType. getViewTypeCount must stay above the
			// largest type (2), so a new type means raising the count.
			return ((DBOrderItem.RestaurantOrderItem) getItem(position)).itemType;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() {
			return restaurantOrderItems.size();
		}

		@Override
		public Object getItem(int position) {
			return restaurantOrderItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions and hasStableIds is false, because rows are rebuilt on every
			// refresh.
			return position;
		}

		/**
		 * Scrolls to the first listed item and plays the shake animation on each item's view; an
		 * empty list does nothing.
		 */
		public void showItemValidationStates(List<DBOrderItem> orderItems) {
			if (orderItems.size() > 0) {
				mListView.setSelection(getPositionOfOrderItem(orderItems.get(0)));
				for (DBOrderItem orderItem : orderItems) {
					getViewByOrderItem(orderItem).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
				}
			}
		}

		/**
		 * Looks only at type-0 rows and compares the wrapped item by reference, not by equality,
		 * so the caller must pass the same instance the order holds.
		 */
		public int getPositionOfOrderItem(final DBOrderItem orderItem) {
			DBOrderItem.RestaurantOrderItem item = ListHelper.firstOrDefault(restaurantOrderItems, new ListHelper.ItemDelegate<DBOrderItem.RestaurantOrderItem, Boolean>() {
				@Override
				public Boolean getItem(DBOrderItem.RestaurantOrderItem restaurantOrderItem) {
					return restaurantOrderItem.itemType == 0 && restaurantOrderItem.item == orderItem;
				}
			});
			return restaurantOrderItems.indexOf(item);
		}

		/**
		 * Returns the on-screen child when the row is visible; otherwise it builds a new view
		 * through getView that is not attached to the list. Example: first visible position 5 with
		 * 4 children covers positions 5 to 8, so position 7 gives child index 2.
		 */
		public View getViewByOrderItem(DBOrderItem item) {
			int position = getPositionOfOrderItem(item);
			int firstListItemPosition = mListView.getFirstVisiblePosition();
			int lastListItemPosition = firstListItemPosition + mListView.getChildCount() - 1;

			if (position < firstListItemPosition || position > lastListItemPosition ) {
				return getView(position, null, mListView);
			} else {
				final int childIndex = position - firstListItemPosition;
				return mListView.getChildAt(childIndex);
			}
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Reused views come from the list's pool for the same view type, so a recycled view
			// always carries a holder built for this row's type.
			if (convertView == null) {
				convertView = inflateViews(parent, position);
			}

			final boolean isSection = getItemViewType(position) == 1;
            final boolean isDiscount = getItemViewType(position) == 2;

			ViewHolder holder = (ViewHolder)convertView.getTag();

			final DBOrderItem.RestaurantOrderItem currentItem = (DBOrderItem.RestaurantOrderItem) getItem(position);

            // Discount rows show only the name and total and skip all other binding.
            if (isDiscount) {
                DBOrderItem discountItem = (DBOrderItem) currentItem.item;

                holder.lineItemNameTextView.setText(discountItem.name);
                holder.totalTextView.setText(Money.formatCurrency(discountItem.total));
                return convertView;
            }

			// A non-empty special customer title replaces the section's own name. The clear button
			// is hidden only for group 0 when the name equals the placeholder text.
			if (isSection) {
				String customerName = currentItem.getName();
				String specialCustomerTitle = getSpecialCustomerTitle();
				if (!TextUtils.isEmpty(specialCustomerTitle)) {
					customerName = specialCustomerTitle;
				}
				boolean isPlaceholderMode = currentItem.groupNumber == 0 && LocaleHelper.CUSTOMER_PLACEHOLDER.equals(customerName);

				holder.titleTextView.setText(customerName);

				holder.clearButton.setVisibility(isPlaceholderMode ? View.GONE : View.VISIBLE);
				holder.clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (getListener() != null) {
							getListener().onCustomerCleared(currentItem.groupNumber);
						}
					}
				});

				// Takes the smallest group number over every row, items included, so the split
				// icon appears on only the lowest-numbered section.
				int minCustomerGroupNumber = currentItem.groupNumber;
				for (DBOrderItem.RestaurantOrderItem restaurantOrderItem : restaurantOrderItems) {
					if (restaurantOrderItem.groupNumber < minCustomerGroupNumber) {
						minCustomerGroupNumber = restaurantOrderItem.groupNumber;
					}
				}

				DBOrder order = getOrder();

				// The split icon needs a full service business, an order that is not a return and
				// has items, and the lowest customer group.
				boolean showSplitIcon =
						DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant &&
						order != null &&
                		!order.isReturn &&
						!order.getItems().isEmpty() &&
						currentItem.groupNumber == minCustomerGroupNumber;

				holder.splitBillView.setVisibility(showSplitIcon ? View.VISIBLE : View.GONE);
				holder.splitBillView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getListener() != null) {
                            getListener().onSplitBillClicked();
                        }

                        // The tapped icon is disabled for a while after the callback, which blocks
                        // repeated split requests.
                        disableViewsTemporarily(Collections.singletonList(v));
                    }
                });
				// onDataLoadingStateChanged redraws visible rows, so this spinner follows the
				// loading state.
				holder.progressBar.setVisibility(getDataLoadingState() == BaseShoppingCartFragment.State.Loading ? View.VISIBLE : View.GONE);
			} else {
                // The description joins gift card, modifier, visible discount and receipt-text
                // parts with newlines and skips empty parts. Example: no gift card, modifiers "No
                // onions" and discount "10% off" give "No onions\n10% off".
                ReceiptSettings settings = new ReceiptSettings();
                DBOrderItem orderItem = (DBOrderItem)currentItem.item;
                String description = orderItem.getGiftCardDescription(settings);
                String modifiersDescription = orderItem.getMenuModifiersDescription(settings);
                if (!TextUtils.isEmpty(modifiersDescription)) {
                    description += (TextUtils.isEmpty(description) ? "" : "\n") + modifiersDescription;
                }
                String discountDescription = orderItem.getVisibleDiscountDescription();
                if (!TextUtils.isEmpty(discountDescription)) {
                    description += (TextUtils.isEmpty(description) ? "" : "\n") + discountDescription;
                }
                if (!TextUtils.isEmpty(orderItem.getCustomAttributes().receiptText)) {
                    description += (TextUtils.isEmpty(description) ? "" : "\n") + orderItem.getCustomAttributes().receiptText;
                }
                String priceTitle = orderItem.getDisplayPrice();

                String itemName = currentItem.getName();

                holder.lineItemNameTextView.setText(itemName);
                holder.priceTextView.setText(priceTitle);
                holder.quantityTextView.setText(orderItem.getDisplayQuantity());

                // A total of zero makes the row recalculate the total on the order item itself
                // before the visible total is shown.
                if (orderItem.total == 0) {
                    orderItem.recalculateTotal(true);
                }

                holder.totalTextView.setText(Money.formatCurrency(orderItem.getVisibleTotal()));
                holder.descriptionTextView.setText(description);
                holder.descriptionTextView.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
				// Items still needing actions get the warning colour; others use the normal state
				// list. Both branches set a colour, so recycled rows never keep the wrong one.
				if (orderItem.actionsRequired) {
					holder.lineItemNameTextView.setTextColor(ICAppearanceManager.WARNING_COLOR);
				} else {
					holder.lineItemNameTextView.setTextColor(ICAppearanceManager.REGISTER_ITEM_TEXT_COLOR_STATE_LIST);
				}
				// INVISIBLE rather than GONE keeps the indicator's space, so row layouts line up
				// whether or not an item was sent.
				holder.sentToKitchenIndicator.setVisibility(orderItem.isSentToKitchen() ? View.VISIBLE : View.INVISIBLE);
				// A positive ad id gives an attention background. Every other row is set
				// transparent, which clears colour left on recycled views.
				convertView.setBackgroundColor((orderItem.getAdId() != null && orderItem.getAdId() > 0 ?
						ICAppearanceManager.getColor(R.color.ic_theme_attention_color) :
						Color.TRANSPARENT));
				// The waiver view may be missing from the layout. It is hidden when no waiver is
				// required or it is already completed; otherwise it reads declined or required.
				if (holder.waiverTextView != null) {
					holder.waiverTextView.setText(
						orderItem.getCustomAttributes().waiverDeclined ? LocalizationManager.getString(R.string.waiver_declined) : LocalizationManager.getString(R.string.waiver_required)
					);
					holder.waiverTextView.setVisibility(!orderItem.waiverRequired() || orderItem.waiverCompleted() ? View.GONE : View.VISIBLE);
				}
			}

			return convertView;
		}

		/**
		 * Chooses the layout by view type and fills only the holder fields that type uses; the
		 * rest stay null, and getView reads only the fields for its own type.
		 */
		private View inflateViews(ViewGroup parent, int position) {
			final boolean isSection = getItemViewType(position) == 1;
            final boolean isDiscount = getItemViewType(position) == 2;

            final int layoutResId = isSection ? R.layout.item_section_restaurant_shopping_cart : isDiscount ? R.layout.item_of_orders_discount : R.layout.item_of_restaurant_order;

			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View convertView = inflater.inflate(layoutResId, parent, false);

			ViewHolder holder = new ViewHolder();

			if (isSection) {
				holder.titleTextView = (TextView)convertView.findViewById(R.id.title_text_view);
				holder.clearButton = (Button)convertView.findViewById(R.id.clearCustomerButton);
				holder.splitBillView = convertView.findViewById(R.id.split_bill_view);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.packagesProgressBar);
            } else if (isDiscount) {
                holder.lineItemNameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.totalTextView = (TextView) convertView.findViewById(R.id.totalTextView);
			} else {
				holder.lineItemNameTextView = (TextView)convertView.findViewById(R.id.productNameTextView);
				holder.priceTextView = (TextView)convertView.findViewById(R.id.priceTextView);
				holder.descriptionTextView = (TextView)convertView.findViewById(R.id.extendedDescriptionTextView);
				holder.quantityTextView = (TextView)convertView.findViewById(R.id.quantityTextView);
				holder.totalTextView = (TextView)convertView.findViewById(R.id.totalTextView);
				holder.multiplyTextView = (TextView)convertView.findViewById(R.id.multiplyTextView);
				holder.sentToKitchenIndicator = (MaterialGlyphView) convertView.findViewById(R.id.sent_to_kitchen_indicator_text_view);
				holder.waiverTextView = (TextView) convertView.findViewById(R.id.waiverTextView);
			}

			convertView.setTag(holder);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only customer section rows are pinned.
			return viewType == 1;
		}

		private class ViewHolder {
			public TextView titleTextView;

			public TextView descriptionTextView;
			public TextView lineItemNameTextView;
			public TextView priceTextView;
			public TextView quantityTextView;
			public TextView totalTextView;
			public TextView multiplyTextView;

			public Button clearButton;
			public View splitBillView;
			public ProgressBar progressBar;
			public MaterialGlyphView sentToKitchenIndicator;
			public TextView waiverTextView;
		}
	}

	@Override
    public void setOrder(DBOrder order) {
        // Each new order gets new adapters, because an adapter keeps the order it was built with.
        super.setOrder(order);

		setupAdapters();
	}

	/**
	 * With no order it returns and leaves any earlier adapters in place. Before onCreateView the
	 * list views are null, so nothing is attached then.
	 */
	public void setupAdapters() {
		DBOrder order = getOrder();
		if (order == null) {
			return;
		}

		if (mListView != null) {
			OrderItemsAdapter orderItemsAdapter = new OrderItemsAdapter(order);
			mListView.setAdapter(orderItemsAdapter);
		}

		if (mOrderTotalsListView != null) {
			OrderTotalsAdapter adapter = new OrderTotalsAdapter(order, new OrderTotalsAdapter.EventListener() {
				@Override
				public void onItemClicked(View view, DBOrder.OrderTotal.Type type) {
					// A tap on the total row runs the same charge-or-hold choice as a view other
					// than the hold button.
					if (type == DBOrder.OrderTotal.Type.TOTAL) {
						performChargeButtonAction(view);
					}
				}

				@Override
				public int getSwitchVisibility(DBOrder.OrderTotal.Type type) {
					// Only the tax, discount and CDP rows show a switch.
					return type == DBOrder.OrderTotal.Type.TAX
							|| type == DBOrder.OrderTotal.Type.DISCOUNT
							|| type == DBOrder.OrderTotal.Type.CDP ? View.VISIBLE : View.GONE;
				}

				@Override
				public void onSwitchChecked(DBOrder.OrderTotal.Type type, CompoundButton buttonView, boolean isChecked) {
					// Each switch goes to its matching base listener, then the view refreshes so
					// the totals show the new state.
					if (type == DBOrder.OrderTotal.Type.TAX) {
						mTaxExemptStateChangeListener.onCheckedChanged(buttonView, isChecked);
					}
					if (type == DBOrder.OrderTotal.Type.DISCOUNT) {
						mDisableAutomatedDiscountsStateChangeListener.onCheckedChanged(buttonView, isChecked);
					}
					if (type == DBOrder.OrderTotal.Type.CDP) {
						mCdpStateChangeListener.onCheckedChanged(buttonView, isChecked);
					}
					invalidateView();
				}

				@Override
				public void onRefreshButtonClicked(DBOrder.OrderTotal.Type type) {
				}

				@Override
				public void onItemBind(OrderTotalsAdapter.ViewHolder viewHolder, DBOrder.OrderTotal orderTotal) {
					boolean isTotal = orderTotal.getType() == DBOrder.OrderTotal.Type.TOTAL;
					if (isTotal) {
						// The total row acts as the hold/charge button, so its title follows the charge button action.
						switch (DBCompany.getChargeButtonAction()) {
							case PutOnHold:
								viewHolder.totalNameTextView.setText(R.string.hold);
								break;
							case Charge:
							default:
								Double totalValue = orderTotal.getValue();
								boolean isBackgroundProcessRunning = getState() == BaseShoppingCartFragment.State.Loading;
								viewHolder.totalNameTextView.setText(getChargeButtonTitleRes(totalValue, order));
								viewHolder.chargeButtonProgressBar.setVisibility(isBackgroundProcessRunning ? View.VISIBLE : View.GONE);
						}
					}
				}
			});
			mOrderTotalsListView.setAdapter(adapter);
		}
	}

	/**
	 * Compares type ids with null allowed on either side. A change, such as from no type to type
	 * id 3, clears the delivery fee, and a failure there is only logged. Choosing the same id
	 * keeps the fee. The type is always set, then the kitchen display and view are updated.
	 */
	@Override
	public void onOrderTypeSelected(DBOrderType orderType) {
		DBOrder order = getOrder();

		if (order == null) {
			return;
		}

		DBOrderType currentOrderType = order.getOrderType();
		if (!Objects.equals(currentOrderType == null ? null : currentOrderType.id, orderType == null ? null : orderType.id)) {
			try {
				order.applyDeliveryFee(null);
			} catch (Exception e) {
				LogManager.log(e);
			}
		}

		order.setOrderType(orderType);

		sendUpdatedOrderToKitchenDisplayIfNeeded();
		invalidateView();
	}

	private void sendUpdatedOrderToKitchenDisplayIfNeeded(){
		sendUpdatedOrderToKitchenDisplayIfNeeded(getOrder());
	}

	/**
	 * Does nothing unless live streaming is on and an order exists. For a preparable shipping
	 * option, every item is flagged deleted so the display shows it as removed. The flags are set
	 * back to false after the send, whatever they were before. Send exceptions are caught before
	 * that step, so it still runs.
	 */
	public void sendUpdatedOrderToKitchenDisplayIfNeeded(DBOrder order){
		if(!DBKitchenDisplay.isLiveStreamingEnabled()) {
			return;
		}

		if(order == null) {
			return;
		}

		boolean needToEmulateRemoval = order.getShippingOption().isPreparable();

		List<DBOrderItem> items = order.getItems();

		if(needToEmulateRemoval) {
			// mark all items as deleted temporary, to show up at kitchen display as removed
			for(DBOrderItem item : items){
				item.isDeleted = true;
			}
		}

		try {
			KitchenDisplayServer.getInstance().notifyClientsAboutUpdate(order);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(needToEmulateRemoval) {
			// unmark previously marked as deleted order items for proper order mutation
			for(DBOrderItem item : items){
				item.isDeleted = false;
			}
		}
	}

	/**
	 * Discount rows ignore taps. A section row passes its customer and group number, and an item
	 * row passes its order item.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		Adapter adapter = ((PinnedSectionListView)adapterView).getAdapter();
		if(adapter.getItemViewType(i) == 2){
			return;
		}
		DBOrderItem.RestaurantOrderItem item = (DBOrderItem.RestaurantOrderItem) adapter.getItem(i);

		if(adapter.getItemViewType(i) == 1) {
			DBCustomer customer = (DBCustomer)item.item;
			if (getListener() != null) {
				getListener().onCustomerSelected(item.groupNumber, customer);
			}
		} else {
			DBOrderItem orderItem = (DBOrderItem)item.item;
			if (getListener() != null) {
				getListener().onOrderItemSelected(orderItem);
			}
		}
	}

	/**
	 * Only a section in the first position handles a long press; returning true consumes the
	 * gesture.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		Adapter adapter = ((PinnedSectionListView)adapterView).getAdapter();
		if(adapter.getItemViewType(i) == 1 && i == 0) {
			if (getListener() != null) {
				getListener().onCustomerLongPressed();
			}
			return true;
		}
		return false;
	}

	/**
	 * Refreshes the clear-button label, the order number and item count, and the order type name.
	 * It then rebuilds both lists and relabels the hold button. An empty order reference clears
	 * the number text, including any pending-operations message. Under Charge the hold button is
	 * titled hold with a pause icon; otherwise charge with a money icon.
	 */
	@Override
	public void invalidateView() {
		DBOrder order = getOrder();

		if (mClearOrderButton != null) {
			if (order != null) {
				mClearOrderButton.setText(order.isSaved() ? R.string.action_close : R.string.action_cancel);
			}
		}

		if (mOrderNumberTextView != null && order != null) {
			String orderNumber = order.getNextOrderReference();
			if (!TextUtils.isEmpty(orderNumber)) {
				int count = order.getItemsAbsCount();
				// The item count picks the plural form; for example, 3 items fills the plural
				// format with 3, and that text joins the reference in one title.
				String countStr = LocalizationManager.getQuantityString(R.plurals.items_parenthesis_format, count, count);
				String title = LocalizationManager.getString(R.string.cart_order_reference_format, orderNumber, countStr);
				mOrderNumberTextView.setText(title);
			} else {
				mOrderNumberTextView.setText("");
			}
		}

		if (mOrderTypeItem != null && order != null) {
			DBOrderType orderType = order.getOrderType();
			String orderTypeName = orderType == null ? LocalizationManager.getString(R.string.select_order_type) : orderType.orderTypeName;
			mOrderTypeItem.setValue(orderTypeName);
		}

		if (mListView != null && mListView.getAdapter() != null) {
			((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		}
		if(mOrderTotalsListView != null) {
			BaseAdapter adapter = (BaseAdapter) mOrderTotalsListView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		if (mPutOrderOnHoldButton != null) {
			boolean isPendingStoredOrdersTitle = DBCompany.getChargeButtonAction() == DBCompany.ChargeButtonAction.Charge;
			mPutOrderOnHoldButton.setText(isPendingStoredOrdersTitle ? R.string.hold : R.string.charge);
			mPutOrderOnHoldButton.setMaterialIcon(
					LocalizationManager.getString(isPendingStoredOrdersTitle ? R.string.ic_pause_circle_filled : R.string.ic_attach_money));
		}

		sendUpdatedOrderToCustomerFacingDisplaysIfNeeded();
	}

	/**
	 * Casts the list's adapter, so setupAdapters must already have attached one.
	 */
	public void showItemValidationStates(List<DBOrderItem> invalidOrderItems) {
		((OrderItemsAdapter)mListView.getAdapter()).showItemValidationStates(invalidOrderItems);
	}

	/**
	 * Falls back to the default type when the order has none or its type is no longer in the
	 * available list. indexOf relies on DBOrderType equality. With no order, onOrderTypeSelected
	 * returns at once and only the refresh happens.
	 */
	private BroadcastReceiver mOrderTypeDataDidChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DBOrder order = getOrder();

			DBOrderType currentOrderType = order != null ? order.getOrderType() : null;
			List<DBOrderType> orderTypes = DBOrderType.getAvailableOrderTypes();
			int currentOrderTypeIndex = orderTypes.indexOf(currentOrderType);
			if (currentOrderType == null || currentOrderTypeIndex < 0) {
				onOrderTypeSelected(DBOrderType.getDefaultOrderType());
			}

			invalidateView();
		}
	};

	/**
	 * Shared by three buttons and told apart by reference; nothing happens without a listener.
	 */
	private View.OnClickListener mOrderControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() == null) {
                return;
            }

            if (v == mSendToKitchenButton) {
                getListener().onSendToKitchenClicked();
            }

            if (v == mPrintBillButton) {
                getListener().onPrintBillClicked();
            }

            if (v == mClearOrderButton) {
                getListener().onClearButtonPressed();
            }
        }
    };

}
