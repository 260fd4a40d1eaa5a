/*
 * Base screen of the self ordering menu: it holds one DBOrder and shows its item count and total
 * in a header, while subclasses supply search handling and the product details fragment. Picking a
 * product creates an order item and opens a SelfOrderingItemDetailsPopup; confirming it adds the
 * item and any meal sides, gathers suggestions from DBRelatedProduct rules and refreshes the
 * header. A lazily created SelfOrderingShoppingCartFragment works on the same order and reports
 * edits, discounts and checkout back here, while checkout and start over go on to the host
 * listener. setOrder or initWithNewOrder must supply an order before products are picked.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.RelatedProductInfo;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.BaseMenuItemsAdapter;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * This fragment contains menu items catalogue
 */
abstract public class BaseMenuFragment extends ICFragment implements SelfOrderingShoppingCartFragment.EventListener, DiscountPopupFragment.EventListener {
    private TextView mItemsCountTextView;
    private TextView mTotalTextView;
    private View mCartIconView;
    private View mSearchButton;
    private ClearableEditText mSearchEditText;
    private View mStartOverButton;
    private NetworkImageView mLogoImageView;
    private MaterialGlyphButton mExpandOrderButton;
    private View mExpandCartLayout;

    private View mShoppingCartContainer;
    /**
     * Created the first time the cart opens and reused afterwards; initWithNewOrder points it at
     * the new order so cart and menu edit the same DBOrder.
     */
    private SelfOrderingShoppingCartFragment mShoppingCartFragment;

    private View mRelatedProductsContainer;
    private RecyclerView mRelatedProductsRecyclerView;
    /**
     * Suggestions accumulate across added items and are removed when one is picked or a new order starts.
     */
    private List<RelatedProductInfo> mRelatedProducts = new ArrayList<>();

    /**
     * Shared with the cart fragment and popups; most methods use it without a null check, so it
     * must be set before any product is picked.
     */
    private DBOrder mOrder;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_menu, container, false);

        mItemsCountTextView = view.findViewById(R.id.order_items_count_text_view);
        mCartIconView = view.findViewById(R.id.cart_icon);
        mTotalTextView = view.findViewById(R.id.total_sum_text_view);
        mSearchButton = view.findViewById(R.id.search_button);
        mSearchEditText = view.findViewById(R.id.search_edit_text);
        mStartOverButton = view.findViewById(R.id.start_over_button);
        mLogoImageView = view.findViewById(R.id.logo_image_view);

        mExpandOrderButton = view.findViewById(R.id.expand_order_button);
        mExpandCartLayout = view.findViewById(R.id.order_items_count_container);

        mRelatedProductsContainer = view.findViewById(R.id.related_products_container);
        mRelatedProductsRecyclerView = view.findViewById(R.id.related_products_recycler_view);

        mShoppingCartContainer = view.findViewById(R.id.shopping_cart_container);

        mRelatedProductsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        mStartOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().startOver();
                }
            }
        });

        mExpandCartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShoppingCart();
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                onSearchChanged(editable.toString());
            }
        });

        // Search controls are shown only when the current business type is not a restaurant.
        boolean showSearch = !DBCompany.getCurrentBusinessType().isRestaurant();
        mSearchButton.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        mSearchEditText.setVisibility(showSearch ? View.VISIBLE : View.GONE);

        // Refresh order items count and total
        invalidateView();
        // Load logo image
        loadImageLogo();

        return view;
    }

    private void toggleShoppingCart() {
        // The container's visibility is the toggle state: when visible the next call hides it and
        // switches the icon to expand more, otherwise it shows it and expands.
        boolean isVisible = mShoppingCartContainer.getVisibility() == View.VISIBLE;

        if (isVisible) {
            mShoppingCartContainer.setVisibility(View.GONE);
            mExpandOrderButton.setIcon(R.string.ic_expand_more);
        } else {
            mShoppingCartContainer.setVisibility(View.VISIBLE);
            mExpandOrderButton.setIcon(R.string.ic_expand_less);

            if (mShoppingCartFragment == null) {
                mShoppingCartFragment = new SelfOrderingShoppingCartFragment();
                mShoppingCartFragment.setOrder(mOrder);
                mShoppingCartFragment.setListener(this);

            }

            // The replace runs on every opening, including when the same instance is reused, and
            // each one is put on the child back stack.
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.shopping_cart_container, mShoppingCartFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void loadImageLogo() {
        DBCompany company =  DBCompany.currentCompany();

        // Clearing the bitmap first means a missing company or image URL leaves the logo empty
        // rather than showing an earlier image.
        mLogoImageView.setImageBitmap(null);
        ImageLoader imageLoader = ImageLoadingManager.getImageLoader();

        if (company != null && company.imageUrl != null) {
            // With 0 for the default and error images, nothing is drawn while loading or on
            // failure.
            imageLoader.get(company.imageUrl, ImageLoader.getImageListener(mLogoImageView, 0 , 0));
            mLogoImageView.setImageUrl(company.imageUrl, imageLoader);
        }
    }

    private void animateScaleView(View view) {
        // Grows the view to 120% and, once that ends, animates it back to normal size, giving a
        // short pulse.
        view.animate()
                .scaleX(1.2f)
                .scaleY(1.2f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.animate().scaleX(1f).scaleY(1f);
                    }
                });
    }

    private void invalidateView() {
        // Before onCreateView or without an order there is nothing to show, so listener calls at
        // those times do nothing.
        if (mItemsCountTextView == null || mOrder == null) {
            return;
        }

        int itemsCount = mOrder.getItemsAbsCount();
        String total = LocalizationManager.getString(R.string.payment_dialog_title, Money.formatCurrency(mOrder.getTotal()));
        // Locale.US keeps the count in ASCII digits; for 3 items the text is "3", a space and the
        // quantity string chosen for 3.
        String items = String.format(Locale.US, "%d %s", itemsCount, LocalizationManager.getQuantityString(R.plurals.items, itemsCount));

        String initialValue = mItemsCountTextView.getText().toString();

        // The pulse needs an earlier non-empty text that differs, so the first fill after view
        // creation does not animate; going from 1 item to 2 pulses, a refresh at the same count
        // does not.
        if (!TextUtils.isEmpty(initialValue) && !Objects.equals(initialValue, items)) {
            // Animate items count and cart icon if count changed
            animateScaleView(mItemsCountTextView);
            animateScaleView(mCartIconView);
        }

        mItemsCountTextView.setText(items);
        mTotalTextView.setText(total);

        if (mRelatedProducts.isEmpty()) {
            mRelatedProductsContainer.setVisibility(View.GONE);
        } else {
            mRelatedProductsContainer.setVisibility(View.VISIBLE);
        }

        // A new adapter is set over the same list on every refresh, so suggestions added or
        // removed since the last call appear.
        mRelatedProductsRecyclerView.setAdapter(new RelatedProductsAdapter(getActivity(), mRelatedProducts));

        if (mShoppingCartFragment != null) {
            // Keeps a cart that has been opened at least once in step with the header.
            mShoppingCartFragment.invalidateView();
        }
    }

    abstract protected void onSearchChanged(String text);

    @Nullable
    @Override
    public BaseMenuFragment.EventListener getListener() {
        return (BaseMenuFragment.EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onProductSelected(DBProductService productService);
        void onCheckOut(DBOrder order);
        void startOver();
    }

    /**
     * An open cart is closed first. A kit opens one popup per kit product, each creating its own
     * order item; any other product opens one popup.
     */
    protected void onProductServiceSelected(DBProductService productService) {
        if (mShoppingCartContainer.getVisibility() == View.VISIBLE) {
            onCloseShoppingCart();
        }

        if (productService.isKit) {
            // Add each kit item to order
            for (DBProductService kitItem : productService.getKitProducts()) {
                showProductPopup(kitItem);
            }
        } else {
            // Show product details and add options for a single item
            showProductPopup(productService);
        }
    }

    protected void showProductPopup(DBProductService productService) {
        try {
            // The item from addProductService with false is later checked against the order's
            // items in onAddItemToCart and added there if absent; an exception is printed and no
            // popup opens.
            DBOrderItem orderItem = mOrder.addProductService(productService, false);
            showProductPopup(orderItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showProductPopup(DBOrderItem orderItem) {
        SelfOrderingItemDetailsPopup popup = new SelfOrderingItemDetailsPopup();
        popup.setProductDetailsFragment(createProductDetailsFragment(orderItem));
        popup.setOrderItem(orderItem);
        popup.setListener(new SelfOrderingItemDetailsPopup.EventListener() {
            @Override
            public void onAddItemToCart(DBOrderItem item) {
                try {
                    DBOrderItem currentItem = item;

                    // A new item is appended. One already in the order, such as one reopened from
                    // the cart, has its old meal sides removed when it is a meal, since the sides
                    // are added again from the popup's cache below.
                    if (!mOrder.getItems().contains(item)) {
                        mOrder.addItem(item);
                    } else if (item.isMeal) {
                        // Remove old sides to replace them with new from cache
                        mOrder.getItems().removeAll(mOrder.getMealSidesItems(item.mealGroupNumber));
                    }

                    // A null cache means no sides; each side gets the main item's mealGroupNumber
                    // so getMealSidesItems finds them as a group on the next edit.
                    HashMap<Integer, ArrayList<DBOrderItem>> sides = item.getSelectedMealItemsCache();

                    if (sides != null) {
                        // Add meal sides if product is meal
                        for ( List<DBOrderItem> sideItems : sides.values()) {
                            for (DBOrderItem sideItem : sideItems) {
                                sideItem.mealGroupNumber = currentItem.mealGroupNumber;
                                mOrder.addItem(sideItem);
                            }
                        }
                    }

                    // Suggestions come from the confirmed item's product, and onOrderChanged runs
                    // before invalidateView so the header reads the order after that call; any
                    // exception is printed and the refresh is skipped.
                    invalidateRelatedProducts(currentItem.getProductService());
                    mOrder.onOrderChanged();
                    invalidateView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Each popup is tagged with the item name in the child fragment manager.
        popup.show(getChildFragmentManager(), String.format(Locale.US, "Self ordering popup for product: %s", orderItem.name));
    }

    abstract protected BaseProductDetailsFragment createProductDetailsFragment(DBOrderItem orderItem);

    /**
     * Reads non-deleted rules whose productId1 is the given product and adds a suggestion for each
     * productId2 that is not yet in the order and still exists. An empty image URL or null price
     * on the rule is filled from the product's large image URL and price, changing the loaded rule
     * objects. RelatedProductInfo equality skips duplicates, so suggestions build up across calls.
     */
    private void invalidateRelatedProducts(DBProductService item) {
        if (item == null) {
            return;
        }

        List<DBRelatedProduct> relatedProductRules = new Select().from(DBRelatedProduct.class)
                .where("isDeleted = 0")
                .and("productId1 = ?", item.id)
                .execute();

        for (DBRelatedProduct relatedProductRule : relatedProductRules) {
            if (orderContainsProduct(mOrder, relatedProductRule.productId2)) {
                // Don't recommend the same item
                continue;
            }

            DBProductService relatedItem = SyncableEntity.findById(DBProductService.class, relatedProductRule.productId2);
            if (relatedItem == null) {
                continue;
            }

            if (TextUtils.isEmpty(relatedProductRule.imageUrl)) {
                relatedProductRule.imageUrl = LocalizationManager.convertToLargeImageUrl(relatedItem.imageUrl);
            }

            if (relatedProductRule.price == null) {
                relatedProductRule.price = relatedItem.price;
            }

            RelatedProductInfo relatedProductInfo = new RelatedProductInfo(relatedProductRule);
            relatedProductInfo.setProductTitle(relatedItem.name);

            if (!mRelatedProducts.contains(relatedProductInfo)) {
                mRelatedProducts.add(relatedProductInfo);
            }
        }
    }

    /**
     * Compares the boxed productId with equals against the autoboxed int; items with a null
     * productId never match.
     */
    private boolean orderContainsProduct(DBOrder order, int productId) {
        for (DBOrderItem item : order.getItems()) {
            // Check exact product in the order
            if (item.productId != null && item.productId.equals(productId)) {
                return true;
            }
        }

        return false;
    }

    private void onRelatedProductSelected(RelatedProductInfo relatedProduct) {
        // The suggestion is removed before the lookup, so it disappears from the list even when
        // the product no longer exists, though the view is then not refreshed.
        mRelatedProducts.remove(relatedProduct);
        DBProductService relatedItem = SyncableEntity.findById(DBProductService.class, relatedProduct.getProductId());

        if (relatedItem == null) {
            return;
        }

        try {
            // Unlike the popup path, no details popup opens and true is passed to
            // addProductService; the new product's own rules then extend the suggestions before
            // the refresh.
            mOrder.addProductService(relatedItem, true);
            invalidateRelatedProducts(relatedItem);
            invalidateView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // SelfOrderingShoppingCartFragment.EventListener

    @Override
    public void onCloseShoppingCart() {
        // This only toggles, so a call while the cart is hidden opens it.
        toggleShoppingCart();
    }

    @Override
    public void onClearOrder() {
        if (mOrder == null) {
            return;
        }

        // Start a new order and keep the selected order type
        DBOrderType selectedOrderType = mOrder.getOrderType();
        // initWithNewOrder replaces mOrder, so the type is read beforehand and set on the new
        // order.
        initWithNewOrder();
        mOrder.setOrderType(selectedOrderType);

        invalidateView();
    }

    @Override
    public void onDeleteOrderItem(DBOrderItem orderItem) {
        // Changes the shared order, so the refresh also updates the cart through invalidateView.
        mOrder.removeItem(orderItem);
        invalidateView();
    }

    @Override
    public void onClickOrderItem(DBOrderItem orderItem) {
        // Reopens the popup on an existing item; on confirm onAddItemToCart finds it already in
        // the order and does not add it twice.
        showProductPopup(orderItem);
    }

    @Override
    public void onCheckOut(DBOrder order) {
        if (getListener() != null) {
            getListener().onCheckOut(order);
        }
    }

    @Override
    public void onShowDiscounts() {
        DiscountPopupFragment discountPopup = new DiscountPopupFragment();
        // The popup gets the order and its applied discounts as the current selection; its result
        // comes back through onDiscountsSelected.
        discountPopup.disableDiscountSelection();
        discountPopup.setListener(this);
        discountPopup.setOrder(mOrder);
        discountPopup.setSelectedDiscounts(mOrder.getAppliedDiscounts());
        discountPopup.show(getChildFragmentManager(), DiscountPopupFragment.class.getName());
    }

    /*
        Initialize new cart for another customer
     */
    public void initWithNewOrder() {
        // The new order gets the guest customer when one exists, the cart is pointed at it and
        // suggestions are dropped. No refresh happens here, so onClearOrder calls invalidateView
        // itself.
        mOrder = new DBOrder();
        DBCustomer customer = DBCustomer.getGuestCustomer();

        if (customer != null) {
            mOrder.setCustomer(customer);
        }

        if (mShoppingCartFragment != null) {
            mShoppingCartFragment.setOrder(mOrder);
        }

        mRelatedProducts.clear();
    }

    /**
     * Set order type for shopping cart, if type is null trying to find
     * default order type
     * @param orderType current order type
     */
    public void setOrderType(@Nullable DBOrderType orderType) {
        if (mOrder == null) {
            return;
        }

        // Falls back to getDefaultOrderType, then to getDefaultOrderTypeForCompany; when both
        // return null the order type is set to null.
        if (orderType == null) {
            orderType = DBOrderType.getDefaultOrderType();
        }

        if (orderType == null) {
            orderType = DBOrderType.getDefaultOrderTypeForCompany();
        }

        mOrder.setOrderType(orderType);
    }

    /**
     * Rows for the related products list; tapping an image calls onRelatedProductSelected, which
     * changes the list this adapter was built over, and the next invalidateView sets a new
     * adapter.
     */
    class RelatedProductsAdapter extends  BaseMenuItemsAdapter<RelatedProductsAdapter.ViewHolder, RelatedProductInfo> {
        RelatedProductsAdapter(Context context, List<RelatedProductInfo> items) {
            super(context, items);
        }

        public class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {
            public final TextView priceTextView;

            public ViewHolder(View view) {
                super(view);

                priceTextView = view.findViewById(R.id.priceTextView);
            }
        }

        @NonNull
        @Override
        public RelatedProductsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_so_related_product, parent, false);
            return new RelatedProductsAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final RelatedProductsAdapter.ViewHolder holder, final int position) {
            final RelatedProductInfo item = mItems.get(position);

            holder.bindTitleAndImage(item.getProductTitle(), item.getImageUrl());

            // The row layout may have no price view, so the lookup result is checked before use.
            if (holder.priceTextView != null) {
                holder.priceTextView.setText(item.getProductPrice());
            }

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRelatedProductSelected(item);
                }
            });
        }
    }

    @Override
    public void onDiscountsChanged(boolean isAnyDiscountParticipationChanged) {
    }

    @Override
    public void onDiscountsSelected(List<DBDiscount> discounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscounts) {
        if (mOrder == null) {
            return;
        }

        // Item level discounts are stored on each item first, then the order level list is applied
        // through applyDiscounts and the header is refreshed.
        if (itemsDiscounts != null) {
            for (DBOrderItem item: itemsDiscounts.keySet()) {
                List<DBDiscount> selected = itemsDiscounts.get(item);
                item.setItemLevelDiscountsToApply(selected);
            }
        }

        mOrder.applyDiscounts(discounts);
        invalidateView();
    }
}
