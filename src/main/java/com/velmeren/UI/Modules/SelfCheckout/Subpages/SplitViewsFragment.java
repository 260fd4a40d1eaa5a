/*
 * Splits the self-checkout screen into a product search area and the shopping cart, placing an
 * InventoryFragment and a ShoppingCartFragment into two containers. How the inventory fragment is
 * configured depends on the ENABLE_SELF_ORDERING setting and the current self-checkout's gift-card
 * options. Events from both children, such as item deletion, payment choice, search text and
 * product selection, are forwarded to this fragment's own listener. The order and sale state can
 * be set before the view exists, and the sale state is applied once onCreateView has run.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SplitViewsFragment extends ICFragment implements ShoppingCartFragment.EventListener, ProductsSearchFragment.EventListener, InventoryFragment.EventListener, InventoryFragment.MarkedCardSearchTextEnteredEventListener {
    public interface EventListener extends ICFragment.EventListener {
        void onDeleteButtonPressed(int position, DBOrderItem orderItem);
        void onSearchTextEntered(String text);
        void onProductServiceSelected(DBProductService productService);
        void onPaymentMethodSelected(PaymentMethod paymentMethod);
    }

    @Override
    public EventListener getListener() { return (EventListener)super.getListener(); }

    private InventoryFragment mInventoryFragment;
    private ShoppingCartFragment mShoppingCartFragment;
    private DBOrder mOrder;
    private FrameLayout mShoppingCartContainer;
    private View mSeparator;
    private SelfCheckoutFragment.SaleState mSaleState;

    /**
     * The cart fragment is created here, not in onCreateView, so that setOrder can pass the order
     * on before any view exists.
     */
    public SplitViewsFragment() {
        mShoppingCartFragment = new ShoppingCartFragment();
        mSaleState = SelfCheckoutFragment.SaleState.Started;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
        mShoppingCartFragment.setOrder(mOrder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View result = inflater.inflate(R.layout.fragment_selfcheckout_split_views, container, false);

        mSeparator = result.findViewById(R.id.separator);
        mShoppingCartContainer = (FrameLayout) result.findViewById(R.id.shoppingcart_container);
        mShoppingCartFragment.setListener(this);
        FrameLayout productsSearchContainer = (FrameLayout) result.findViewById(R.id.products_search_container);

        // May be null; each use below checks for that before reading its fields.
        DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();

        boolean selfOrderingEnabled = Settings.getBool("ENABLE_SELF_ORDERING");

        // In both branches the inventory fragment fills its container and excludes services, gift
        // cards, sku '000' and typed products. The self-ordering branch keeps categories and uses
        // one filter for scan and display.
        if (selfOrderingEnabled) {
            mInventoryFragment = new InventoryFragment();
            mInventoryFragment.setListener(this);
            mInventoryFragment.setMarkedCardSearchTextEnteredEventListener(this);

            // Marked-card search is turned on only when a self-checkout exists, gift cards are
            // enabled for it and it has non-empty market account prefixes; the prefixes are passed
            // either way, or null if there is no self-checkout.
            mInventoryFragment.enabledMarkedCardSearching(
                        selfCheckout != null &&
                        selfCheckout.enableGiftCard &&
                        !TextUtils.isEmpty(selfCheckout.marketAccountPrefixes),
                    selfCheckout != null ? selfCheckout.marketAccountPrefixes : null);

            ViewGroup.LayoutParams layoutParams = productsSearchContainer.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            productsSearchContainer.setLayoutParams(layoutParams);

            String additionalFilter = "isService == 0 AND isGiftCard == 0 AND sku <> '000' AND (rmptProductTypeId IS NULL OR rmptProductTypeId == 0)";
            mInventoryFragment.setAdditionalScanFilter(additionalFilter);
            mInventoryFragment.setAdditionalDisplayFilter(additionalFilter);
            getFragmentManager().beginTransaction().replace(R.id.products_search_container, mInventoryFragment).commit();
        } else {
            mInventoryFragment = new InventoryFragment();
            mInventoryFragment.setListener(this);
            mInventoryFragment.setMarkedCardSearchTextEnteredEventListener(this);

            mInventoryFragment.enabledMarkedCardSearching(
                    selfCheckout != null &&
                            selfCheckout.enableGiftCard &&
                            !TextUtils.isEmpty(selfCheckout.marketAccountPrefixes),
                    selfCheckout != null ? selfCheckout.marketAccountPrefixes : null);

            // Without self-ordering, categories are hidden and the display shows only customer
            // favorites, while scanning and typed search still reach all matching products.
            mInventoryFragment.showCategories(false);
            ViewGroup.LayoutParams layoutParams = productsSearchContainer.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            productsSearchContainer.setLayoutParams(layoutParams);

            mInventoryFragment.setAdditionalScanFilter("isService == 0 AND isGiftCard == 0 AND sku <> '000' AND (rmptProductTypeId IS NULL OR rmptProductTypeId == 0)");
            mInventoryFragment.setAdditionalDisplayFilter("isService == 0 AND isGiftCard == 0 AND sku <> '000' AND (rmptProductTypeId IS NULL OR rmptProductTypeId == 0) AND isCustomerFavorite == 1");
            mInventoryFragment.setAdditionalSearchFilter("isService == 0 AND isGiftCard == 0 AND sku <> '000' AND (rmptProductTypeId IS NULL OR rmptProductTypeId == 0)");
            getFragmentManager().beginTransaction().replace(R.id.products_search_container, mInventoryFragment).commit();
        }

        // The cart goes into its container after the search fragment, with the order it was given
        // through setOrder.
        getFragmentManager().beginTransaction().replace(R.id.shoppingcart_container, mShoppingCartFragment).commit();
        // Re-applies a state stored before the view existed, now that the separator and cart
        // container can be found.
        setSaleState(mSaleState);

        return result;
    }


    /**
     * The state is always stored, even when the views are not yet created. Only InProgress changes
     * anything here: it shows the separator and the cart, and other states leave visibility as it
     * is.
     */
    public void setSaleState(SelfCheckoutFragment.SaleState state) {
        if (mSeparator != null && mShoppingCartContainer != null) {
            switch (state) {
                case InProgress:
                    mSeparator.setVisibility(View.VISIBLE);
                    mShoppingCartContainer.setVisibility(View.VISIBLE);
                    break;
            }
        }
        mSaleState = state;
    }

    /**
     * Has no effect before onCreateView, because the inventory fragment is only created there.
     */
    public void reset() {
        if (mInventoryFragment != null) {
            mInventoryFragment.resetToInitialState();
        }
    }

    /**
     * Both settings lead to the same steps: focus the inventory search, with camera scanning if
     * asked, then call clearSelections on the cart, and only if the inventory fragment exists.
     */
    public void focusOnSearch(boolean activateCameraScanning) {
        boolean selfOrderingEnabled = Settings.getBool("ENABLE_SELF_ORDERING");

        if (selfOrderingEnabled) {
            if (mInventoryFragment != null) {
                mInventoryFragment.focusOnSearch(activateCameraScanning);
                mShoppingCartFragment.clearSelections();
            }
        } else {
            if (mInventoryFragment != null) {
                mInventoryFragment.focusOnSearch(activateCameraScanning);
                mShoppingCartFragment.clearSelections();
            }
        }
    }

    /**
     * The cart itself checks whether its view exists, so this is safe to call before layout.
     */
    public void invalidateShoppingCart() {
        mShoppingCartFragment.invalidateShoppingCart();
    }

    @Override
    public void onDeleteButtonPressed(int position, DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onDeleteButtonPressed(position, orderItem);
        }
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        if (getListener() != null) {
            getListener().onPaymentMethodSelected(paymentMethod);
        }
    }

    @Override
    public void onSearchTextEntered(String text) {
        if (getListener() != null) {
            getListener().onSearchTextEntered(text);
        }
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean byScanning) {
        if (getListener() != null) {
            getListener().onProductServiceSelected(productService);
        }
    }

    @Override
    public void onMarkedCardSearchTextEntered(String text) {
        // Marked-card text goes to the same onSearchTextEntered callback as plain search text, so
        // the parent receives both the same way.
        if (getListener() != null) {
            getListener().onSearchTextEntered(text);
        }
    }

    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment fragment, int badgeCount) {
    }

    @Override
    public void onSubPageClosed(RegisterSubPageFragment fragment) {
    }
}
