/*
 * Drives the restaurant ordering screen, where a menu and a stack of detail pages in a view pager
 * sit beside a shopping cart, and product taps, scanner broadcasts and attribute forms all feed
 * one current order. Edits that add, remove, duplicate or void items go through
 * startAsyncOrderOperation, which runs them one at a time on a single worker thread and posts each
 * result back to the main thread. It also counts pending edits, so validation, hold and
 * send-to-kitchen refuse to start until the count is zero. Bill, split and similar actions pass
 * through validateOrderAndRunIfValid, which runs local checks, then a server delivery check for
 * preparable orders, then promotion checks, and re-enters itself after several prompts the user
 * completes. Held orders are saved and pushed to the kitchen display before a fresh order replaces
 * them, and sub-pages are found by exact class and reused once created.
 */
package com.velmeren.UI.Modules.Restaurant;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Shipping.ValidateDeliveryTask;
import com.velmeren.UI.Modules.Register.BaseRegisterFragment;
import com.velmeren.UI.Modules.Register.BaseShoppingCartFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.GiftCard.GiftCardTabContainer;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Modules.Restaurant.ReasonPicker.Base.VoidReasonDialog;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesContainerFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.AttributesPopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.RestaurantAttributesFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuContainerFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.ShoppingCart.ShoppingCartFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.velmeren.UI.Shared.Components.ScannerSearchView;
/**
 * Listens to the cart, the menu, register sub-pages, tips, gift cards, inventory and order-type
 * pages, and routes all of their events into the current order held by the base register fragment.
 */
public class RestaurantFragment extends BaseRegisterFragment implements
        ShoppingCartFragment.EventListener,
        MenuFragment.EventListener,
        RegisterSubPageFragment.EventListener,
        TipsContainerFragment.EventListener,
        GiftCardTabContainer.EventListener,
        InventoryPopupFragment.EventListener,
        OrderTypeContainerFragment.EventListener {

    /**
     * Non-null only while a server delivery check is running; validateOrderTypeOnServerIfNeeded
     * uses it to avoid starting a second check, and both task callbacks reset it to null.
     */
    private ValidateDeliveryTask mValidateDeliveryTask = null;
    private ViewPager mViewPager;
    /**
     * Pages shown by the view pager, in page order; index 0 is the menu fragment added in
     * onCreateView, and a page's index here is its pager position.
     */
    private ArrayList<ICFragment> mSubPages = new ArrayList<>();
    /**
     * Sub-page classes that selectSubPageType must not hand the order or this fragment as
     * listener, because their listeners are set by the code that opens them.
     */
    private ArrayList<Class> mPseudoRegisterSubPageClasses = new ArrayList<>();
    /**
     * Kit items that still need attributes or modifiers after being added; filled on the main
     * thread and drained one item per save so each is edited in turn.
     */
    private LinkedList<DBOrderItem> mKitItemsModifiersQueue = new LinkedList<>();
    /**
     * Bound to the main looper so code running on the executor thread can post UI work and
     * callbacks back to the main thread.
     */
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by getDelayedOrderChangesExecutor; every async order edit is queued on it.
     */
    private ThreadPoolExecutor mSerialExecutor;
    /**
     * Number of order edits queued or running; incremented when an edit is submitted and
     * decremented on the main thread after its callback, so it reaches zero only when every edit
     * and its callback are done.
     */
    private AtomicInteger mPendingOrderChangesCount = new AtomicInteger(0);

    private final ShoppingCartFragment mShoppingCartFragment = new ShoppingCartFragment();
    private final MenuFragment mMenuFragment = new MenuFragment();
    ProductAttributesContainerFragment mGiftCardAttributesFragment;

    public List<ICFragment> getSubPages() {
        return mSubPages;
    }

    /**
     * One core and one maximum thread with an unbounded queue, so submitted edits run strictly in
     * submission order and never two at once; extra edits wait in the queue instead of being
     * rejected.
     */
    public ThreadPoolExecutor getDelayedOrderChangesExecutor() {
        if (mSerialExecutor == null) {
            mSerialExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }
        return mSerialExecutor;
    }

    /**
     * Passes the base class's stored order to the cart, so both always refer to the same order
     * object after a swap.
     */
    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        mShoppingCartFragment.setOrder(mOrder);
    }

    @Override
    public BaseShoppingCartFragment getShoppingCartFragment() {
        return mShoppingCartFragment;
    }

    @Override
    protected DBOrder createEmptyOrder() {
        DBOrder newOrder = DBOrder.createEmptyRestaurantOrder();
        newOrder.assignSalesPerson(DBEmployee.getCurrentUser(), true);
        return newOrder;
    }

    @Override
    protected Module.Type getModuleType() {
        return Module.Type.RESTAURANT;
    }

    @Override
    protected void observeBroadcasts(boolean subscribe) {
        super.observeBroadcasts(subscribe);
        BroadcastManager.observeBroadcast(subscribe, ScannerSearchView.SCANNED_PRODUCT_ADD_TO_ORDER_REQUEST, mScannedItemReceiver);
    }

    @Override
    protected void clearOrderCustomer() {
        onCustomerCleared(0);
    }

    @Override
    protected void setOrderCustomer(DBCustomer customer, boolean userInteraction) {
        setGroupCustomer(0, customer, userInteraction);
    }

    /**
     * Group 0 is the order's main customer and always gets the parent account (or the customer
     * itself when it has none); other groups keep the exact customer picked. Rewards and bonuses
     * are always checked on the parent account, so a sub-account picked for group 2 still loads
     * its parent's rewards. On phones the detail pane is closed so the cart becomes visible again.
     */
    private void setGroupCustomer(final int groupNumber, final DBCustomer customer, final boolean userInteraction) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBCustomer master = customer.getParentOrSelf();
                boolean isMasterCustomer = groupNumber == 0;
                getOrder().setCustomer(groupNumber, isMasterCustomer ? master : customer);
                invalidateShoppingCart();
                selectDefaultPage();
                checkRewardsAmount(master);
                loadCustomerBonusesIfNeeded(master);
                if (!ICDevice.isTablet()) {
                    hideDetailFragment();
                }
            }
        });
    }

    @Override
    protected void productToBuyReceived(DBProductService productService) {
        if (productService.isMeal) {
            return;
        }
        productService.menuProduct = null;
        addReceivedProductToOrder(productService);
    }

    @Override
    protected void showDetailFragment() {
        super.showDetailFragment();
        invalidateSearchView();
    }

    @Override
    protected void hideDetailFragment() {
        super.hideDetailFragment();
        selectDefaultPage();
    }

    /**
     * Queues the add as an async edit. A kit expands into its component products and each is added
     * as a separate order item; a plain product adds one item. The cart and kitchen display
     * refresh only after every item is in.
     */
    private void addReceivedProductToOrder(final DBProductService product) {
        startAsyncOrderOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<DBProductService> items = new ArrayList<>();
                if (product.isKit) {
                    items.addAll(product.getKitProducts());
                } else {
                    items.add(product);
                }

                for (DBProductService item : items) {
                    // Each component inherits the menu link of the product that was received, so a
                    // kit's parts keep the kit's menu context.
                    item.menuProduct = product.menuProduct;

                    // Checked before adding, because the item is flagged from the product's own
                    // rules rather than from the created order item.
                    boolean actionRequired = item.hasRequiredAttributes() || item.hasRequiredModifiers(getOrder());
                    DBOrderItem orderItem = addProductService(item);

                    if (orderItem != null) {
                        boolean isEmptyGiftCard = false;
                        if (item.isGiftCard) {
                            DBGiftCard giftCard = orderItem.getGiftCard();
                            if (giftCard != null) {
                                // A gift card with no code or a zero amount still needs the user
                                // to fill it in, so it is flagged the same way as missing required
                                // attributes.
                                isEmptyGiftCard = TextUtils.isEmpty(giftCard.giftCardCode) || giftCard.amount == 0;
                            }
                        }
                        orderItem.actionsRequired = actionRequired || isEmptyGiftCard;
                    }

                    // Clears the kit-specific values after use, so the same product object starts
                    // fresh if it is added again later.
                    item.clearKitValues();
                }

                return true;
            }
        }, new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                sendUpdatedOrderToKitchenDisplayIfNeeded();
                invalidateShoppingCart();
            }
        });
    }

    @Override
    public void onResume() {
        // The cart is refreshed before the base resume runs, so whatever the base class shows on
        // resume already sees the current order.
        invalidateShoppingCart();

        super.onResume();

        invalidateSearchView();

        DBEmployee currentEmployee = DBEmployee.getCurrentUser();
        DBOrder order = getOrder();
        // Outside full-service restaurants the ticket follows whoever is logged in: the current
        // employee is reassigned as salesperson, passing whether that differs from the salesperson
        // already on the order.
        if (DBCompany.getCurrentBusinessType() != DBCompany.BusinessType.FullServiceRestaurant && order != null) {
            order.assignSalesPerson(currentEmployee, order.getSalesperson() != currentEmployee);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mMenuFragment.resetSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so the pager, adapter and page
        // list are built only once.
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_restaurant, container, false);

        // An order must exist before the cart fragment below is handed one.
        if (getOrder() == null) {
            initWithNewOrder();
        }

        mViewPager = view.findViewById(R.id.pager);
        // The pager doubles as the detail container that the base class shows and hides on phones.
        mDetailContainer = mViewPager;

        // Prepare shopping cart fragment
        mShoppingCartFragment.setListener(RestaurantFragment.this);
        mShoppingCartFragment.setOrder(getOrder());

        // Prepare menu fragment
        mMenuFragment.setEventListener(RestaurantFragment.this);

        // The cart lives in its own container outside the pager, so it stays visible while pages
        // change.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.tickets_container, mShoppingCartFragment)
                .commit();

        mViewPager.setAdapter(new PageAdapter(getFragmentManager()));

        // Must run before any page is selected, because selectSubPageType reads this list to
        // decide which pages get the order and listener.
        setupPseudoRegisterSubPageClasses();

        // The menu becomes page 0, which selectDefaultPage relies on as the default page.
        addPageToContainer(mMenuFragment);
        selectDefaultPage();

        return view;
    }

    private void setupPseudoRegisterSubPageClasses() {
        mPseudoRegisterSubPageClasses.add(AttributesContainerFragment.class);
        mPseudoRegisterSubPageClasses.add(ProductAttributesContainerFragment.class);
        mPseudoRegisterSubPageClasses.add(RegisterCustomersListContainerFragment.class);
    }

    /**
     * Open item detail pages hold unsaved form data, so actions that finish or hold the order are
     * blocked and the ItemDetailsOpened validation error is shown until the page is closed.
     */
    private boolean validateAttributesPageClosed() {
        ICFragment currentPage = getCurrentSubPage();

        if (currentPage != null && (currentPage.getClass() == AttributesContainerFragment.class ||
                currentPage.getClass() == ProductAttributesContainerFragment.class)) {
            DBOrder.OrderInvalidException orderInvalidException = new DBOrder.OrderInvalidException(DBOrder.OrderInvalidException.Type.ItemDetailsOpened);
            showValidationError(orderInvalidException);
            return false;
        }

        return true;
    }

    @Override
    public void onSplitBillClicked() {
        validateOrderAndRunIfValid(new Runnable() {
            @Override
            public void run() {
                showSplitBill();
            }
        });
    }

    @Override
    protected void validateOrderAndRunIfValid(final Runnable successAction) {
        boolean shouldContinueProcessing = validateOrder(new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(successAction);
            }
        });

        if (!shouldContinueProcessing) {
            return;
        }

        // Runs the caller's action only after promotions pass, which in turn runs only after the
        // delivery check succeeds.
        final Callback<Void> validatePromotionCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                successAction.run();
            }
        };

        // A true result means a server request is in flight or already running, so the cart shows
        // Loading until the callback resets it. False means the order is not preparable, and the
        // callback has already run synchronously, or that it has no shipping date and the order
        // type form is shown instead.
        shouldContinueProcessing = validateOrderTypeOnServerIfNeeded(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                // When the promotion check starts a server request, the cart is put into Loading
                // while it runs.
                boolean shouldContinueProcessing = validatePromotionsOnServerIfNeeded(validatePromotionCallback);

                if (shouldContinueProcessing) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        });

        if (shouldContinueProcessing) {
            // The fragment may already have lost its view when the delivery check returned
            // synchronously, so no cart state is set then.
            if (getView() == null) {
                return;
            }

            setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        }
    }

    /**
     * Runs the local checks in a fixed order and returns true only when the order may go on to the
     * server checks. Each early check that fails either shows its own message or arranges a retry
     * through successAction. Checks run cheapest first: pending data, clock-in, open detail pages,
     * then queued edits, so order validation never sees a half-applied edit.
     */
    private boolean validateOrder(final Runnable successAction) {
        if (!validatePendingDataLoading(successAction)) {
            return false;
        }

        if (!validateClockInForSaleRequirement()) {
            return false;
        }

        if (!validateAttributesPageClosed()) {
            return false;
        }

        if (!isPendingOperationQueueEmpty()) {
            return false;
        }

        final DBOrder order = getOrder();

        try {
            // An order with no customer gets the guest customer before validation, so a missing
            // customer is only reported when no guest customer exists.
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (order.getCustomer() == null && guestCustomer != null) {
                order.setCustomer(guestCustomer);
            }

            order.validate();
        } catch (DBOrder.OrderInvalidException exc) {
            String errorMessage = exc.getMessage();
            DBOrder.OrderInvalidException.Type errorType = exc.getType();

            // Offers a choice; Skip excludes validation parameter 2 on this order and restarts the
            // whole validation, so later checks still apply.
            if (errorType == DBOrder.OrderInvalidException.Type.EbtRestrictions) {
                ICAlertDialog.confirm(LocalizationManager.getString(R.string.ebt_restrictions), errorMessage,
                        R.string.app_general_ok, R.string.app_general_skip, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // User wants to skip EBT validation
                                order.excludeFromValidationParam(2);
                                validateOrderAndRunIfValid(successAction);
                            }
                        });
            }

            // Opens the customer picker for group 0 so the user can supply the missing customer.
            if (errorType == DBOrder.OrderInvalidException.Type.CustomerMissing) {
                onCustomerSelected(0, order.getCustomer());
            }

            if (errorType == DBOrder.OrderInvalidException.Type.OrderTypeInfoMissing) {
                showOrderTypeForm();
            }

            if (errorType == DBOrder.OrderInvalidException.Type.AgeVerificationRequired) {
                showAgeVerificationDialog();
            }

            if (errorType == DBOrder.OrderInvalidException.Type.RestrictionsApplied) {
                invalidateShoppingCart();
            }

            // Several types above also fall through here; the generic error is shown unless
            // handleCriticalErrorTypes says it handled the error itself.
            boolean errorHandled = handleCriticalErrorTypes(exc, successAction);

            if (!errorHandled) {
                showValidationError(exc);
            }

            return false;
        }

        // When the cash register dialog is shown, validation stops and the dialog's completion
        // re-runs it from the top.
        if (showCashRegisterDialogIfNeeded(new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(successAction);
            }
        })) {
            return false;
        }

        // The reference prompt receives the caller's success action directly, so after it the
        // order goes on to that action without the server checks in validateOrderAndRunIfValid.
        if (order.needsReferencePrompt()) {
            showOrderReferencePrompt(successAction);
            return false;
        }

        return true;
    }

    /**
     * Returns true when a delivery check is running, either from earlier or just started; in the
     * already-running case this call's callback is not attached to it. A non-preparable order
     * needs no server check, so the callback runs at once and false is returned.
     */
    private boolean validateOrderTypeOnServerIfNeeded(final Callback<Void> successAction) {
        if (mValidateDeliveryTask != null) {
            return true;
        }

        if (!getOrder().isPreparable()) {
            if (successAction != null) {
                successAction.onSuccess(null);
            }

            return false;
        }

        validateOrderTypeOnServer(successAction);
        // A preparable order without a shipping date starts no request.
        return mValidateDeliveryTask != null;
    }

    /**
     * Starts the delivery check for a preparable order; without a shipping date the check cannot
     * be made, so the date is reset and the order type form opens instead.
     */
    private void validateOrderTypeOnServer(final Callback<Void> successAction) {
        final DBOrder order = getOrder();

        if (order.shippingDate == null) {
            resetShippingDateAndShowOrderTypeForm();
            return;
        }

        mValidateDeliveryTask = new ValidateDeliveryTask(order, new Callback<ValidateDeliveryTask.ValidateDeliveryResult>() {
            @Override
            public void onSuccess(ValidateDeliveryTask.ValidateDeliveryResult data) {
                // Callbacks may arrive after the fragment's view has been destroyed; in that case
                // they clear the task field and return early.
                // Cleared before any early return, so a later validation can start a new task.
                mValidateDeliveryTask = null;

                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (data == null || data.time == null) {
                    resetShippingDateAndShowOrderTypeForm();
                    return;
                }

                // The fee before the server's answer is kept to detect a change; an order without
                // a fee item counts as 0.
                DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
                double originalFeeAmount = deliveryFeeItem != null ? deliveryFeeItem.price : 0;

                try {
                    // Replaces the order's delivery fee with the server's; if that throws, the
                    // shipping date is reset so the user re-picks it.
                    order.applyDeliveryFee(data.fee);
                } catch (Exception exception) {
                    LogManager.log(exception);
                    resetShippingDateAndShowOrderTypeForm();
                    return;
                }

                // A missing fee counts as 0, so going from no fee item to no fee stays silent,
                // while a fee moving from 3.00 to 4.50 triggers the toast.
                double updatedFeeAmount = data.fee != null ? data.fee.amount : 0;
                if (originalFeeAmount != updatedFeeAmount) {
                    ICAlertDialog.toastMessage(R.string.delivery_fee_amount_changed);
                }

                // The task callback may not be on the main thread, so the cart refresh is posted
                // to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        invalidateShoppingCart();
                    }
                });

                if (successAction != null) {
                    successAction.onSuccess(null);
                }
            }

            @Override
            public void onError(Exception exc) {
                mValidateDeliveryTask = null;

                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                resetShippingDateAndShowOrderTypeForm();
            }
        });
        // The cart shows Loading from the moment the request starts until a callback sets it back
        // to Default.
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidateDeliveryTask.execute();
    }

    private void resetShippingDateAndShowOrderTypeForm() {
        // Clears all three shipping date values so the form starts empty; the form is opened on
        // the UI thread because this also runs from the delivery task callback.
        getOrder().setShippingDates(null, null, null);
        getActivity().runOnUiThread(() -> showOrderTypeForm());
    }

    /**
     * Blocks an action while async order edits remain, telling the user how many are left; for
     * example, with two queued adds the toast reports 2 and the action must be retried.
     */
    private boolean isPendingOperationQueueEmpty() {
        long pendingCount = mPendingOrderChangesCount.get();
        LogManager.log("pendingOrderChangesCount: %d", pendingCount);
        if (pendingCount > 0) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.please_wait_for_n_task, pendingCount));
            return false;
        }

        return true;
    }

    /**
     * Reuses the order type page if it already exists, otherwise creates and selects it.
     */
    private void showOrderTypeForm() {
        addRegisterSubPage(OrderTypeContainerFragment.class);
    }

    /**
     * An order never saved is only marked deleted and its tables set back to Available; this must
     * happen before the kitchen display update so the display receives the cancelled state.
     */
    @Override
    protected void cancelOrder() {
        DBOrder order = getOrder();

        if (!order.isSaved()) {
            order.isDeleted = true;
            order.updateRelatedTablesStatus(DBRestaurantObject.Status.Available);
        }

        sendUpdatedOrderToKitchenDisplayIfNeeded(order);

        super.cancelOrder();
    }

    /**
     * Voiding is refused on a local-sync client that is not the sync server. Otherwise the current
     * user must pass permission 208, possibly through another employee's PIN, whose identity goes
     * to the void reason dialog as approver. A cash register dialog, when shown, defers the reason
     * popup until it completes.
     */
    private void voidOrder(final DBOrder order) {
        if(LocalSyncManager.isLocalSyncEnabled() && !LocalSyncManager.isServer()){
            ICAlertDialog.error(R.string.voiding_on_hold_is_not_permitted_error);
            return;
        }

        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 208, R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedBy) {
                Runnable successRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showVoidReasonPopup(approvedBy, order);
                    }
                };

                if (showCashRegisterDialogIfNeeded(successRunnable)) {
                    return;
                }

                successRunnable.run();
            }
        }, getFragmentManager());
    }

    @Override
    protected void initWithNewOrder() {
        super.initWithNewOrder();
        resetToInitialState();
    }

    /**
     * Clears the customer-facing display, resets every register sub-page, returns to the menu with
     * no selection and puts the guest customer on group 0, so a new order starts from a blank
     * screen.
     */
    private void resetToInitialState() {
        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().clear();
        }

        for (ICFragment page : getSubPages()) {
            if (page instanceof RegisterSubPageFragment) {
                ((RegisterSubPageFragment)page).resetToInitialState();
            }
        }

        selectDefaultPage();
        mMenuFragment.resetSelection();
        onCustomerCleared(0);
        invalidateShoppingCart();
    }

    /**
     * After a whole order is voided, the screen moves on to a fresh order.
     */
    private void showVoidReasonPopup(DBEmployee approvedBy, DBOrder order) {
        VoidReasonDialog dialog = new VoidReasonDialog();
        dialog.setOrder(order);
        dialog.setApprovedBy(approvedBy);
        dialog.setEventListener(new VoidReasonDialog.EventListener() {
            @Override
            public void onVoided() {
                initWithNewOrder();
            }
        });
        dialog.show(getFragmentManager(), "voidReasonDialogTag");
    }

    /**
     * Tapping an item by hand drops any kit items still waiting for attributes, so the queue never
     * jumps back to an older kit afterwards.
     */
    @Override
    public void onOrderItemSelected(final DBOrderItem item) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                mKitItemsModifiersQueue.clear();

                showOrderItemAttributes(item);
            }
        });
    }

    /**
     * An item whose product can no longer be found cannot be edited, so only a warning is shown;
     * gift cards use their own attribute page.
     */
    private void showOrderItemAttributes(final DBOrderItem item) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBProductService itemProductService = item.getProductService();

                if (itemProductService == null) {
                    ICAlertDialog.warning(R.string.ticket_error_during_edit);
                    return;
                }

                if (itemProductService.isGiftCard) {
                    showGiftCardAttributes(item);
                    return;
                }

                showItemAttributes(item);
            }
        });
    }

    /**
     * Opens the attribute editor for an order item. Items whose source forbids changes are not
     * opened at all. A product with modifier sets or related products uses the modifiers layout:
     * shown as a popup unless the item needs the embedded mode, in which case the pager page is
     * used. Products with neither always use the embedded page without the modifiers layout. The
     * pager page is created once and reused, and its close event is forwarded to this fragment.
     */
    private void showItemAttributes(final DBOrderItem item) {
        final DBProductService productService = item.getProductService();

        if (productService == null) {
            return;
        }

        DBOrderItem.ItemSource itemSource = DBOrderItem.ItemSource.fromValue(item.itemSource);

        if (!itemSource.allowToChangeItemDetails()) {
            return;
        }

        List<DBMenuModifierSet.ModifierSetItem> modifierSetItems = DBMenuModifierSet.getModifierSetItems(productService);
        List<DBMenuProduct.RelatedProductItem> relatedItems = DBMenuProduct.getRelatedProducts(productService.id);
        boolean modifiersLayout = modifierSetItems.isEmpty() && relatedItems.isEmpty() ? false : true;

        boolean needsEmbeddedLayout = DBMenuModifier.getSuitableLayoutMode(item) == DBMenuModifier.LayoutMode.Embedded;

        final MenuItemAttributesContainer container;
        if (modifiersLayout && !needsEmbeddedLayout) {
            container = new AttributesPopupFragment();
            ((AttributesPopupFragment)container).show(getChildFragmentManager(), container.getClass().getName());
        } else {
            AttributesContainerFragment fragment = (AttributesContainerFragment) getSubPageWithClass(AttributesContainerFragment.class);
            if (fragment == null) {
                fragment = new AttributesContainerFragment();
                addPageToContainer(fragment);
            }
            fragment.setUseModifiersLayout(modifiersLayout);
            fragment.setListener(new RegisterSubPageFragment.EventListener() {
                @Override
                public void onSubPageClosed(RegisterSubPageFragment childFragment) {
                    RestaurantFragment.this.onSubPageClosed(childFragment);
                }

                @Override
                public void onBadgeCountChanged(RegisterSubPageFragment fragment, int newBadgeCount) {

                }
            });
            selectSubPageType(fragment.getClass());
            container = fragment;
        }

        // The item is set before the listener so the form shows this item's values when the user
        // acts on it.
        container.setOrderItem(item);

        container.setItemControlsListener(new MenuItemAttributesContainer.ItemControlsListener() {
            @Override
            public void onSaveButtonClicked(MenuItemAttributesContainer attributesContainer) {
                // Saves the form, then takes the next queued kit item: with none left the editor
                // closes, otherwise the same editor is reused for that item, so a kit with three
                // items needing action is edited in three saves.
                RestaurantAttributesFragment itemAttributesForm = attributesContainer.getMenuItemAttributesForm();
                addOrderItem(itemAttributesForm, new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        DBOrderItem nextItem = mKitItemsModifiersQueue.poll();
                        if (nextItem == null) {
                            attributesContainer.close();
                        } else {
                            attributesContainer.setOrderItem(nextItem);
                        }
                    }

                    @Override
                    public void onError(Exception exc) {
                        if (exc != null) {
                            ICAlertDialog.error(exc.getMessage());
                        }
                    }
                });
            }

            @Override
            public void onDeleteButtonClicked(MenuItemAttributesContainer attributesContainer) {
                // The item is read from the form before the async edit, because by the time the
                // edit runs the form may show another item.
                final DBOrderItem itemToRemove = attributesContainer.getMenuItemAttributesForm().getOrderItem();

                startAsyncOrderOperation(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        // Removal happens only if the item is still in the order; a meal also
                        // removes all side items sharing its meal group number.
                        if (getOrder().getItems().contains(itemToRemove)) {
                            getOrder().removeItem(itemToRemove);

                            if (itemToRemove.isMeal) {
                                List<DBOrderItem> mealSidesItems = getOrder().getMealSidesItems(itemToRemove.mealGroupNumber);
                                for (DBOrderItem mealSidesItem : mealSidesItems) {
                                    getOrder().removeItem(mealSidesItem);
                                }
                            }
                        }

                        return true;
                    }
                }, new Callback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        attributesContainer.close();

                        // On phones the detail pane closes after a delete unless the cart became
                        // empty.
                        if (!ICDevice.isTablet() && !getOrder().getItems().isEmpty()) {
                            hideDetailFragment();
                        }

                        sendUpdatedOrderToKitchenDisplayIfNeeded();
                        invalidateShoppingCart();
                    }
                });
            }

            @Override
            public void onViewRecipeButtonClicked(MenuItemAttributesContainer attributesContainer, String recipe) {
                ICAlertDialog.notify(LocalizationManager.getString(R.string.restaurant_recipe), recipe);
            }

            @Override
            public void onDuplicateButtonClicked(MenuItemAttributesContainer attributesContainer) {
                // Duplicates the item as currently edited in the form, not as stored in the order,
                // after the form's values pass validation and a salesperson change is permitted.
                final RestaurantAttributesFragment attributesFragment = attributesContainer.getMenuItemAttributesForm();

                if (!attributesFragment.validateItemValues()) {
                    return;
                }

                try {
                    final DBOrderItem item = attributesFragment.formToModel();

                    DBEmployee currentUser = DBEmployee.getCurrentUser();
                    if (currentUser == null) {
                        return;
                    }

                    attributesFragment.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee data) {
                            try {
                                // The copy gets the salesperson chosen in the form, then is added
                                // as a queued edit like any other add.
                                final DBOrderItem duplicatedItem = getOrder().duplicateOrderItem(item);
                                duplicatedItem.setSalesPerson(attributesFragment.getSalesPerson());

                                startAsyncOrderOperation(new Callable<Boolean>() {
                                    @Override
                                    public Boolean call() throws Exception {
                                        addOrUpdateOrderItem(getOrder(), duplicatedItem, null);
                                        return true;
                                    }
                                }, new Callback<Object>() {
                                    @Override
                                    public void onSuccess(Object data) {
                                        ICAlertDialog.toastMessage(R.string.restaurant_duplicate_order_item_confirmation);
                                        sendUpdatedOrderToKitchenDisplayIfNeeded();
                                        invalidateShoppingCart();
                                    }
                                });
                            } catch (Exception exc) {
                                ICAlertDialog.error(exc.getMessage());
                                exc.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Exception exc) {
                            if (exc != null) {
                                ICAlertDialog.error(exc.getMessage());
                            }
                        }
                    });
                } catch (Exception exc) {
                    ICAlertDialog.reportException(exc);
                }
            }

            @Override
            public void onVoidButtonClicked(MenuItemAttributesContainer attributesContainer) {
                final RestaurantAttributesFragment attributesFragment = attributesContainer.getMenuItemAttributesForm();

                // Voiding a single item needs permission 208 too; the approving employee is passed
                // to the reason dialog, and the editor closes right after the dialog opens.
                PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 208, R.string.enter_pin_code_for_void_item, R.string.user_has_no_permissions_to_void, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee approvedBy) {
                        DBOrderItem orderItem = attributesFragment.getOrderItem();
                        voidOrderItem(orderItem, approvedBy);
                        attributesContainer.close();
                    }
                }, getFragmentManager());
            }

            @Override
            public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer attributesContainer, final DBOrderItem duplicateOrderItem, final DBOrderItem itemToVoid) {
                try {
                    final DBOrderItem duplicatedItem = getOrder().duplicateOrderItem(duplicateOrderItem);
                    duplicatedItem.setSalesPerson(duplicateOrderItem.getSalesPerson());

                    startAsyncOrderOperation(new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            addOrUpdateOrderItem(getOrder(), duplicatedItem, null);
                            return true;
                        }
                    }, new Callback<Object>() {
                        @Override
                        public void onSuccess(Object data) {
                            DBCompany company = DBCompany.currentCompany();
                            // The sendVoid setting decides whether the kitchen is told; when unset
                            // it defaults to true for restaurant business types and false
                            // otherwise, including when no company is loaded.
                            final boolean shouldNotifyKitchenDisplay = Settings.getBool("sendVoid", company != null && company.getBusinessType().isRestaurant());

                            startAsyncOrderOperation(new Callable<Boolean>() {
                                @Override
                                public Boolean call() {
                                    // Voids with an empty reason and prints a kitchen receipt
                                    // covering only the items the void returned.
                                    List<DBOrderItem> voidedItems = getOrder().voidItem(itemToVoid, new DBVoidReason(), null);

                                    if (shouldNotifyKitchenDisplay) {
                                        ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.KITCHEN_PRINT, voidedItems);
                                        OrderDetailsDialog.printReceiptForOrder(getOrder(), receiptSettings, getFragmentManager());
                                    }
                                    return true;
                                }
                            }, new Callback<Object>() {
                                @Override
                                public void onSuccess(Object data) {
                                    sendUpdatedOrderToKitchenDisplayIfNeeded();
                                    invalidateShoppingCart();
                                }
                            });
                        }
                    });
                } catch (Exception exc) {
                    ICAlertDialog.reportException(exc);
                }
            }
        });
    }

    /**
     * The gift card page and its listener are created and added to the pager once, then reused
     * with the current order and item on each call.
     */
    private void showGiftCardAttributes(final DBOrderItem item) {
        if (mGiftCardAttributesFragment == null) {
            mGiftCardAttributesFragment = new ProductAttributesContainerFragment();
            mGiftCardAttributesFragment.setListener(new ProductAttributesContainerFragment.EventListener() {
                @Override
                public void onOrderItemAttributesChanged(DBOrderItem item) {
                    // An item edited on this page may not be in the order yet, so it is added
                    // first; an add failure is reported and the change is not applied.
                    if (!getOrder().getItems().contains(item)) {
                        try {
                            getOrder().addItem(item);
                        } catch (Exception exc) {
                            ICAlertDialog.reportException(exc);
                            return;
                        }
                    }

                    LogManager.log("Item changed: %s", item);

                    getOrder().onOrderChanged();

                    invalidateShoppingCart();
                }

                @Override
                public void onOrderItemDeleteRequest(DBOrderItem item) {
                    getOrder().removeItem(item);
                    selectDefaultPage();
                    invalidateShoppingCart();
                }

                @Override
                public void onOrderItemApplySalesPersonToAllItems(DBEmployee salesPerson, boolean shouldOverride) {
                    RestaurantFragment.this.onOrderItemApplySalesPersonToAllItems(salesPerson, shouldOverride);
                }

                @Override
                public void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory newTaxCategory, boolean shouldOverride) {
                    RestaurantFragment.this.onOrderItemApplyTaxCategoryToAllItems(newTaxCategory, shouldOverride);
                }

                @Override
                public void onSubPageClosed(RegisterSubPageFragment fragment) {
                    RestaurantFragment.this.onSubPageClosed(fragment);
                }

                @Override
                public void onBadgeCountChanged(RegisterSubPageFragment fragment, int newBadgeCount) {

                }

                @Override
                public void onSearchProductInOtherLocations(String query) {

                }
            });

            addPageToContainer(mGiftCardAttributesFragment);
        }
        selectSubPageType(mGiftCardAttributesFragment.getClass());
        mGiftCardAttributesFragment.setOrder(getOrder());
        mGiftCardAttributesFragment.setOrderItem(item);
    }

    /**
     * Adds the item if new, otherwise marks it changed, then attaches any sub-items to it.
     * Customer groups are pruned and the order notified last, so totals reflect all the changes.
     * Runs on the executor thread inside async edits.
     */
    private void addOrUpdateOrderItem(DBOrder order, DBOrderItem orderItem, List<DBOrderItem> subItems) throws Exception {
        if (!order.getItems().contains(orderItem)) {
            order.addItem(orderItem);
        } else {
            orderItem.onItemChanged();
        }

        if (subItems != null && subItems.size() > 0) {
            order.addItems(orderItem, subItems, false);
        }
        order.pruneCustomerGroups();
        order.onOrderChanged();
    }

    /**
     * Turns the attribute form into an order item and adds it through a chain of steps, each of
     * which ends in exactly one callback call: validation failure and model errors go to onError,
     * a form that yields no item counts as success with nothing added, and a missing current user
     * is an error. Refund permission is checked before salesperson-change permission, and only
     * after both pass is the item added as a queued edit.
     */
    private void addOrderItem(final RestaurantAttributesFragment attributesFragment, final Callback callback) {
        if (!attributesFragment.validateItemValues()) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.validation_failed_please_check_required_fields)));
            return;
        }

        final DBOrderItem addedItem;
        try {
            addedItem = attributesFragment.formToModel();
        } catch (Exception e) {
            callback.onError(e);
            return;
        }

        if (addedItem == null) {
            callback.onSuccess(null);
            return;
        }

        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        if (currentUser == null) {
            callback.onError(new Exception("Error: Current user is not found."));
            return;
        }

        getOrder().getCustomer();
        // The extra items are read from the form now, before the permission dialogs, so later form
        // changes cannot alter them.
        final List<DBOrderItem> orderItemsToAdd = attributesFragment.getOrderItemsToAdd();

        attributesFragment.checkEmployeePermissionsForRefund(addedItem, currentUser, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee data) {
                attributesFragment.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee data) {
                        // The form's salesperson is applied only after both permission checks have
                        // passed.
                        attributesFragment.applySalespersonToItem(addedItem);

                        startAsyncOrderOperation(new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                addOrUpdateOrderItem(getOrder(), addedItem, orderItemsToAdd);
                                return true;
                            }
                        }, new Callback<Object>() {
                            @Override
                            public void onSuccess(Object data) {
                                sendUpdatedOrderToKitchenDisplayIfNeeded();

                                invalidateShoppingCart();

                                // The caller's callback runs after the kitchen display and cart
                                // are refreshed, so the next queued kit item opens on an
                                // up-to-date cart.
                                callback.onSuccess(data);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception exc) {
                        callback.onError(exc);
                    }
                });
            }

            @Override
            public void onError(Exception exc) {
                callback.onError(exc);
            }
        });
    }

    /**
     * After an item is voided, the screen returns to the menu and the cart is refreshed.
     */
    private void voidOrderItem(DBOrderItem orderItem, DBEmployee approvedBy) {
        VoidReasonDialog dialog = new VoidReasonDialog();
        dialog.setOrder(getOrder());
        dialog.setApprovedBy(approvedBy);
        dialog.setOrderItem(orderItem);
        dialog.setEventListener(new VoidReasonDialog.EventListener() {
            @Override
            public void onVoided() {
                selectDefaultPage();
                invalidateShoppingCart();
            }
        });
        dialog.show(getFragmentManager(), "voidReasonDialogTag");
    }

    /**
     * The cart fragment decides whether the kitchen display needs the update; this fragment only
     * passes the order.
     */
    private void sendUpdatedOrderToKitchenDisplayIfNeeded(DBOrder order) {
        mShoppingCartFragment.sendUpdatedOrderToKitchenDisplayIfNeeded(order);
    }

    private void sendUpdatedOrderToKitchenDisplayIfNeeded() {
        sendUpdatedOrderToKitchenDisplayIfNeeded(getOrder());
    }

    /**
     * The customers page is created once, but its listener is replaced on every call so picks and
     * clears apply to the group number of this call.
     */
    @Override
    public void onCustomerSelected(final int groupNumber, final DBCustomer customer) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                RegisterCustomersListContainerFragment customersPage = (RegisterCustomersListContainerFragment) getSubPageWithClass(RegisterCustomersListContainerFragment.class);
                if (customersPage == null) {
                    customersPage = new RegisterCustomersListContainerFragment();
                    customersPage.setShowCancelButton(true);
                    addPageToContainer(customersPage);
                }
                customersPage.setListener(new RegisterCustomersListContainerFragment.EventListener() {
                    @Override
                    public void onCustomerSelected(DBCustomer customer) {
                        // Picking from the list is not treated as user interaction when the group
                        // customer is set.
                        setGroupCustomer(groupNumber, customer, false);
                    }

                    @Override
                    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
                        selectItemForCustomer(orderItem, customer);
                    }

                    @Override
                    public void onCustomerDeselected() {
                        onCustomerCleared(groupNumber);
                    }

                    @Override
                    public void onSubPageClosed(RegisterSubPageFragment fragment) {
                        RestaurantFragment.this.onSubPageClosed(fragment);
                    }

                    @Override
                    public void onBadgeCountChanged(RegisterSubPageFragment fragment, int newBadgeCount) {
    
                    }
                });
                selectSubPageType(customersPage.getClass());
                // The page is given the current customer and notified it appeared and was
                // selected, so it shows that customer's state right away.
                customersPage.setCustomer(customer);
                customersPage.didAppear();
                customersPage.selected();
            }
        });
    }

    @Override
    public void onCustomerCleared(final int groupNumber) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                order.setCustomerInfo(null);
                if (groupNumber == 0) {
                    DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
                    if (guestCustomer != null) {
                        order.setCustomer(guestCustomer);
                    }
                } else {
                    order.setCustomer(groupNumber, order.getCustomer());
                }

                // Resets the customers page if it exists, so the next opening starts without the
                // previous selection.
                ICFragment page = getSubPageWithClass(RegisterCustomersListContainerFragment.class);
                if (page != null) {
                    ((RegisterCustomersListContainerFragment)page).resetToInitialState();
                }
                selectDefaultPage();
                invalidateShoppingCart();
            }
        });
    }

    @Override
    protected void onPutHoldAllowed() {
        if (getOrder().isFullRefund()) {
            putOrderOnHold(true, null);
            return;
        }

        putOrderOnHoldAndSendToKitchenIfNeeded();
    }

    /**
     * Validation parameter 1 is set before validating for hold; the retry action restarts
     * putOrderOnHold after the user fixes an order type.
     */
    private boolean validateOrderForPuttingOnHold(final DBOrder order, final Runnable successAction) {
        order.setValidationParam(1);
        try {
            order.validate();
        } catch (DBOrder.OrderInvalidException exc) {
            boolean errorHandled = handleCriticalErrorTypes(exc, successAction);

            if (!errorHandled) {
                showValidationError(exc);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the error was handled here so the caller shows no message. A missing
     * order type opens the cart's order type popup, which restarts full validation. Items needing
     * action are marked in the cart but false is returned, so the generic validation error is
     * shown as well.
     */
    private boolean handleCriticalErrorTypes(DBOrder.OrderInvalidException exc, final Runnable successAction) {
        DBOrder.OrderInvalidException.Type errorType = exc.getType();

        if (errorType == DBOrder.OrderInvalidException.Type.OrderTypeMissing) {
            mShoppingCartFragment.showOrderTypePopup(new Runnable() {
                @Override
                public void run() {
                    validateOrderAndRunIfValid(successAction);
                }
            });

            return true;
        }

        if (errorType == DBOrder.OrderInvalidException.Type.ItemsNeedAction) {
            List validationItemStates = (List) exc.getUserData();
            mShoppingCartFragment.showItemValidationStates(validationItemStates);
            mShoppingCartFragment.invalidateView();
            return false;
        }

        return false;
    }

    /**
     * Holds the order only when it is enabled, no item detail page is open and no edits are
     * queued, then validates it for hold. Saving, the kitchen display update, the optional new
     * order and the success action run in that order, either directly or after the reference
     * prompt.
     */
    private void putOrderOnHold(final boolean clearCurrentOrder, final Runnable successAction) {
        if (getOrder() != null && getOrder().isDisabled) {
            ICAlertDialog.warning("You can't put on hold this type of ticket");
            return;
        }

        if (!validateAttributesPageClosed()) {
            return;
        }

        if (!isPendingOperationQueueEmpty()) {
            return;
        }

        final DBOrder order = getOrder();

        boolean isValid = validateOrderForPuttingOnHold(order, new Runnable() {
            @Override
            public void run() {
                putOrderOnHold(clearCurrentOrder, successAction);
            }
        });

        if (!isValid) {
            return;
        }

        Runnable continueSavingOrderAction = new Runnable() {
            @Override
            public void run() {
                // Saving and the kitchen display update use the captured order, so they still
                // target the held order after initWithNewOrder replaces the current one.
                order.saveAsOnHoldAndNotify();
                sendUpdatedOrderToKitchenDisplayIfNeeded(order);
                if (clearCurrentOrder) {
                    initWithNewOrder();
                }
                if (successAction != null) {
                    successAction.run();
                }
            }

        };

        if (order.needsReferencePrompt()) {
            showOrderReferencePrompt(continueSavingOrderAction);
            return;
        }

        continueSavingOrderAction.run();
    }

    @Override
    public void onSendToKitchenClicked() {
        if (!isPendingOperationQueueEmpty()) {
            return;
        }

        onHoldButtonPressed();
    }

    /**
     * The order is captured before putOrderOnHold replaces the current order, so the follow-up
     * sends the held order, not the new empty one, to the kitchen.
     */
    private void putOrderOnHoldAndSendToKitchenIfNeeded() {
        final DBOrder order = getOrder();
        putOrderOnHold(true, new Runnable() {
            @Override
            public void run() {
                DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
                boolean isFullServiceRestaurant = businessType == DBCompany.BusinessType.FullServiceRestaurant;

                // Full-service restaurants always send held orders to the kitchen; other business
                // types follow the sendOnHold setting, which defaults to true.
                if(isFullServiceRestaurant || Settings.getBool("sendOnHold", true)) {
                    sendOrderToKitchen(order);
                }

                invalidateShoppingCart();

                final DBCompany company = DBCompany.currentCompany();
                // Only full-service restaurants with lock-out after every sale lock the screen
                // here; everyone else may be moved to the company's default module with the held
                // order attached.
                if (isFullServiceRestaurant && company != null && company.shouldLockOutAfterEverySale()) {
                    lockOut();
                } else {
                    activateDefaultModuleIfNeeded(order);
                }
            }
        });
    }

    @Override
    public void onPrintBillClicked() {
        validateOrderAndRunIfValid(new Runnable() {
            @Override
            public void run() {
                printOrderBill(getOrder());
            }
        });
    }

    /**
     * Prints the merchant copy of the bill and marks the order's tables BillPrinted. In a
     * full-service restaurant that locks out after every sale, the order is then held and the
     * screen locked; otherwise the order stays open on screen.
     */
    private void printOrderBill(DBOrder order) {
        ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.CHECK_PRINT, ReceiptSettings.ReceiptType.MERCHANT_COPY);
        OrderDetailsDialog.printReceiptForOrder(order, receiptSettings, getFragmentManager());

        order.updateRelatedTablesStatus(DBRestaurantObject.Status.BillPrinted);

        final DBCompany company = DBCompany.currentCompany();
        boolean isFullServiceRestaurant = company != null &&
                company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;

        if (isFullServiceRestaurant && company.shouldLockOutAfterEverySale()) {
            putOrderOnHold(true, new Runnable() {
                @Override
                public void run() {
                    lockOut();
                }
            });
            return;
        }

        invalidateShoppingCart();
    }

    /**
     * Broadcasts a request to switch to the company's default module unless that module is the
     * register, attaching the order when one is given.
     */
    private void activateDefaultModuleIfNeeded(DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            Module.Type defaultModuleType = company.getDefaultModuleType();
            if (defaultModuleType != Module.Type.REGISTER) {
                ActivateModuleIntentBuilder intentBuilder = IntentBuilder.activateModule(
                        Module.getTypeForCompany(defaultModuleType));

                if (order != null) {
                    intentBuilder.putUserInfo("order", order);
                }
                intentBuilder.broadcast();
            }
        }
    }

    @Override
    protected void sendOrderToKitchen(DBOrder order) {
        super.sendOrderToKitchen(order);

        // Orders printable in the future get no sent-to-kitchen records now.
        if(order.isPrintableInFuture()){
            return;
        }

        // Records each item printable to the kitchen, with false passed to the check, as sent.
        for (DBOrderItem orderItem : order.getItems()) {
            if (orderItem.isPrintableToKitchen(false)) {
                DBSentToKitchen.createForOrderItem(orderItem);
            }
        }
    }

    @Override
    public void processInfoForPage(Map<String, Object> info) {
        super.processInfoForPage(info);

        if (info.containsKey("order")) {
            initWithOrder((DBOrder)info.get("order"));
        }

        if (info.containsKey("voidOrderMobileId")) {
            processOrderVoid(info.get("voidOrderMobileId"));
        }

        if (info.containsKey("customer")) {
            DBCustomer newCustomer = (DBCustomer)info.get("customer");
            DBOrder order = getOrder();
            order.setCustomer(0, newCustomer);

            invalidateShoppingCart();
        }
    }

    @Override
    protected void onBuyAgain(DBProductService productService) {
        onProductSelected(productService);
    }

    @Override
    protected void resumeTicketWithBalance(DBOrder unpaidOrder) {
        DBOrder newOrder = DBOrder.createEmptyRestaurantOrder();
        newOrder.isAdditionalPayment = true;
        newOrder.isDisabled = true;
        newOrder.previousOrderId = unpaidOrder.id;
        newOrder.previousOrderMobileId = unpaidOrder.mobileId;
        if (newOrder.orderTypeId == null || newOrder.getShippingOption().isPreparable()) {
            DBOrderType notPreparableType = ListHelper.firstOrDefault(DBOrderType.getAvailableOrderTypes(), new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
                @Override
                public Boolean getItem(DBOrderType item) {
                    return !item.getShippingOption().isPreparable();
                }
            });
            if (notPreparableType != null) {
                newOrder.setOrderType(notPreparableType);
            }
        }
        newOrder.setTaxExempt(true);

        // The unpaid order's customer carries over; without one the guest customer is used, and
        // the same choice is applied to the single line item below.
        DBCustomer currentCustomer = unpaidOrder.getCustomer();
        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (currentCustomer != null) {
            newOrder.setCustomer(currentCustomer);
        } else if (guestCustomer != null) {
            newOrder.setCustomer(guestCustomer);
        }

        double itemPrice = unpaidOrder.balance;
        // The balance line needs some product to hang on: a product with a fixed SKU is looked up
        // first, and otherwise the first product whose SKU differs from a second fixed value is
        // used.
        DBProductService itemProductService = DBProductService.findBySku("000", "");
        if (itemProductService == null) {
            List<DBProductService> services = DBProductService.find(String.format("sku <> '%s'", "001"));
            if (services.size() > 0) {
                itemProductService = services.get(0);
            }
        }

        if (itemProductService != null) {
            try {
                // The item is priced at the unpaid balance, tagged as an unpaid balance item and
                // named after the unpaid order's id, or its mobile id when that order has no id
                // yet.
                DBOrderItem item = newOrder.addProductService(itemProductService, false, false);
                item.customerGroupNumber = 0;
                item.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                item.price = itemPrice;
                item.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format),
                        unpaidOrder.id == null ? unpaidOrder.mobileId : unpaidOrder.id);

                if (currentCustomer != null) {
                    item.setCustomer(currentCustomer);
                } else if (guestCustomer != null) {
                    item.setCustomer(guestCustomer);
                }

                newOrder.addItem(item);
            } catch (Exception e) {
                e.printStackTrace();
                ICAlertDialog.warning("Not enough information to resume ticket");
                return;
            }

            initWithOrder(newOrder);

            if (currentCustomer != null) {
                checkRewardsAmount(currentCustomer);
            }
            return;
        }

        // Reached only when no product could be found for the balance line.
        ICAlertDialog.warning("Not enough information to resume ticket");
    }

    protected void refundOrder(final DBOrder order) {
        // The screen is reset before the base refund flow takes over, so the refund starts from a
        // blank state.
        resetToInitialState();
        super.refundOrder(order, null, null);
    }

    /**
     * Only a Long mobile id of an order that exists locally starts the void flow; anything else is
     * ignored.
     */
    private void processOrderVoid(Object orderMobileId) {
        if (!(orderMobileId instanceof Long)) {
            return;
        }

        DBOrder order = SyncableEntity.findByMobileId(DBOrder.class, (Long)orderMobileId);
        if (order == null) {
            return;
        }
        voidOrder(order);
    }

    @Override
    protected void initWithOrder(DBOrder order) {
        super.initWithOrder(order);
        selectDefaultPage();
        invalidateShoppingCart();
    }

    @Override
    public void onProductSelected(final DBProductService product) {
        final DBOrder order = getOrder();

        if (order == null) {
            return;
        }
        if (order.isDisabled) {
            ICAlertDialog.warning("You can't add items to this type of ticket");
            return;
        }

        if (checkAgeRestrictionForProduct(product, new Callback<Void>() {
            @Override
            public void onSuccess(Void response) {
                productToBuyReceived(product);
            }
        })) {
            return;
        }

        // A new selection discards kit items left over from an earlier kit.
        mKitItemsModifiersQueue.clear();

        final DBProductService companion = product.getCompanionProduct();

        try {
            // Products with options, meals and products with required attributes or modifiers are
            // added synchronously so the editor can open on the created item right away; kits
            // never take this path.
            if (!product.isKit && (product.hasOptions() || product.isMeal || product.hasRequiredAttributes() || product.hasRequiredModifiers(order))) {
                DBOrderItem item = order.addProductService(product, false);
                onOrderItemSelected(item);

                if (companion != null) {
                    // The companion is selected recursively, so it goes through the same checks
                    // and may open its own editor.
                    onProductSelected(companion);
                }
                return;
            }
        } catch (Exception exc) {
            ICAlertDialog.reportException(exc);
            return;
        }

        startAsyncOrderOperation(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Runs on the executor thread. Each kit component becomes its own order item,
                // flagged when it needs attributes, modifiers or gift card details.
                if (product.isKit) {
                    for (DBProductService kitProduct :
                            product.getKitProducts()) {
                        kitProduct.menuProduct = product.menuProduct;

                        DBOrderItem kitOrderItem = addProductService(kitProduct);
                        kitOrderItem.actionsRequired = kitProduct.hasRequiredAttributes() || kitProduct.hasRequiredModifiers(order) || kitProduct.isGiftCard;

                        kitProduct.clearKitValues();

                        if (kitOrderItem.actionsRequired) {
                            // The deque is touched only on the main thread, so the add is posted
                            // there. These posts are made before the edit's completion callback is
                            // posted, so the main looper runs them first and the queue is full
                            // when onSuccess polls it. addFirst reverses order: components A, B
                            // and C all needing action are edited C first, then B, then A.
                            mMainQueueHandler.post(() -> mKitItemsModifiersQueue.addFirst(kitOrderItem));
                        }
                    }
                } else {
                    final DBOrderItem orderItem = addProductService(product);

                    if (!ICDevice.isTablet()) {
                        // Toasts must be shown on the UI thread, so they are posted through the
                        // view.
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.item_was_added_to_cart, orderItem.name), Gravity.TOP);
                            }
                        });
                    }

                    if (companion != null) {
                        // The companion is posted rather than selected here, because selection
                        // touches UI and must not run on the executor thread.
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                onProductSelected(companion);
                            }
                        });
                    }
                }

                return true;
            }
        }, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                sendUpdatedOrderToKitchenDisplayIfNeeded();
                invalidateShoppingCart();

                // Opens the editor for the first queued kit item; the rest are reached one per
                // save from the editor's save handler.
                DBOrderItem nextItem = mKitItemsModifiersQueue.poll();
                if (nextItem != null) {
                    showOrderItemAttributes(nextItem);
                }
            }
        });
    }

    @Override
    protected DBOrderItem addProductService(DBProductService productService, boolean userInteraction) throws Exception {
        return mShoppingCartFragment.addProductService(productService, userInteraction);
    }

    @Override
    public void onSubPageClosed(RegisterSubPageFragment page) {
        if (ICDevice.isTablet()) {
            selectDefaultPage();
        } else {
            hideDetailFragment();
        }

        invalidateShoppingCart();
    }

    @Override
    public void onOrderComplete(DBOrder completedOrder) {
        super.onOrderComplete(completedOrder);
        initWithNewOrder();

        final DBCompany company = DBCompany.currentCompany();

        // Unlike holding, lock-out here applies to any business type whose company locks out after
        // every sale.
        if (company != null && company.shouldLockOutAfterEverySale()) {
            lockOut();
        } else {
            activateDefaultModuleIfNeeded(completedOrder);
        }
    }

    @Override
    public void onOrderShippingDidChange(DBOrder order) {
        invalidateShoppingCart();
    }

    @Override
    protected List<SubpageType> createOrderOptions() {
        DBOrder order = getOrder();
        if (order == null) {
            return null;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }

        List<SubpageType> options = super.createOrderOptions();
        if (options == null) {
            return null;
        }

        if (order.isPreparable()) {
            options.add(SubpageType.OrderType);
        }

        if (company.tipsEnabled && !isOrderLocked() && order.getPaymentsWithTips().isEmpty()) {
            options.add(SubpageType.Tips);
        }

        if (order.mustBeVoided()) {
            options.add(SubpageType.VoidOrder);
        }

        return options;
    }

    @Override
    protected boolean onOrderOptionSelected(SubpageType type) {
        if (super.onOrderOptionSelected(type)) {
            return true;
        }

        // Void Order does not open a page; it starts the permission and reason flow for the
        // current order.
        if (type == SubpageType.VoidOrder) {
            voidOrder(getOrder());
        }

        if (type.subpageClass != null) {
            onOrderSubPageSelected(type.subpageClass);
        }

        return true;
    }

    /**
     * Queues an order edit and reports it back on the main thread. The counter goes up and the
     * cart shows it before the edit is submitted, so later checks already see it pending. The
     * worker runs the edit, posts the result to the main thread, then blocks until that post has
     * run, so the next edit never starts before the previous callback has updated the UI.
     */
    private void startAsyncOrderOperation(final Callable callable, final Callback callback) {
        int pendingCount = mPendingOrderChangesCount.incrementAndGet();

        showPendingOperationsCount();

        LogManager.log("New async order operation: pending count: %d", pendingCount);

        getDelayedOrderChangesExecutor().submit(new Callable<Boolean>() {
            // Lets the worker thread wait on the main thread callback; its flag is the condition
            // checked around wait so spurious wake-ups are ignored.
            class CallbackWaiter {
                boolean isComplete = false;
            }

            private final CallbackWaiter mCallbackWaiter = new CallbackWaiter();

            public Boolean call() throws Exception {
                LogManager.log("Start AsyncOrderOperation");

                synchronized (mCallbackWaiter) {
                    // Reset under the lock before the edit runs, so the wait below can only be
                    // released by this edit's own callback.
                    mCallbackWaiter.isComplete = false;
                }

                try {
                    // An exception from the edit is not rethrown; it is reported on the main
                    // thread and passed to onError, and the worker still waits for that callback
                    // like on success.
                    callable.call();
                    callOnMainTreadWithError(null);
                } catch (final Exception e) {
                    callOnMainTreadWithError(e);
                }

                // Block the serial executor until the main thread callback has run
                synchronized (mCallbackWaiter) {
                    while (!mCallbackWaiter.isComplete) {
                        LogManager.log("Waiting for main thread callback...");
                        mCallbackWaiter.wait();
                    }
                }

                LogManager.log("End AsyncOrderOperation");

                return true;
            }

            // Posts the result handling to the main thread. A success calls onSuccess with null, a
            // failure is reported and then passed to onError, and a null callback skips both. The
            // counter is decremented and the worker released in every case, so the queue never
            // stalls on a failed or callback-less edit.
            private void callOnMainTreadWithError(final Exception exc) {
                mMainQueueHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogManager.log("Start of main thread callback...");

                        if (callback != null) {
                            if (exc == null) {
                                callback.onSuccess(null);
                            } else {
                                ICAlertDialog.reportException(exc);
                                callback.onError(exc);
                            }
                        }

                        int pendingCount = mPendingOrderChangesCount.decrementAndGet();
                        LogManager.log("End of main thread callback: pending operations: %d", pendingCount);

                        showPendingOperationsCount();

                        // Setting the flag and notifying under the same lock the worker waits on
                        // means the wake-up cannot be missed, even if this runs before the worker
                        // starts waiting.
                        synchronized (mCallbackWaiter) {
                            LogManager.log("Notifying the waiting thread...");
                            mCallbackWaiter.isComplete = true;
                            mCallbackWaiter.notify();
                        }
                    }
                });
            }
        });
    }

    private void showPendingOperationsCount() {
        mShoppingCartFragment.setOrderPendingOperations(mPendingOrderChangesCount.get());
    }

    public void selectSubPageType(Class<? extends ICFragment> pageClass) {
        selectSubPageType(pageClass, true);
    }

    /**
     * Switches the pager to the page of the given class; unknown classes are ignored. The current
     * page is read before switching, so a page already showing gets selected() while a newly shown
     * page gets activated(). Every register sub-page is reset first, and ones not in the pseudo
     * list also get the order and this fragment as listener. showDetailContainer controls whether
     * phones open the detail pane.
     */
    public void selectSubPageType(Class<? extends ICFragment> pageClass, boolean showDetailContainer) {
        int pageIndex = getSubPageIndexWithClass(pageClass);
        if (pageIndex == -1) {
            return;
        }

        ICFragment pageFragment = getSubPages().get(pageIndex);
        ICFragment currentPage = getCurrentSubPage();

        // Switches without animation so page changes driven by code happen at once.
        mViewPager.setCurrentItem(pageIndex, false);

        if (pageFragment instanceof RegisterSubPageFragment) {
            RegisterSubPageFragment registerSubPageFragment = (RegisterSubPageFragment)pageFragment;

            boolean isPseudoRegisterSubPage = mPseudoRegisterSubPageClasses.indexOf(pageFragment.getClass()) >= 0;
            if (!isPseudoRegisterSubPage) {
                registerSubPageFragment.setOrder(getOrder());
                registerSubPageFragment.setListener(this);
            }

            registerSubPageFragment.resetToInitialState();

            if (currentPage != null && currentPage.equals(pageFragment)) {
                registerSubPageFragment.selected();
            } else {
                registerSubPageFragment.activated();
            }
        }

        // Menu container pages route menu events back to this fragment.
        if (pageClass.equals(MenuContainerFragment.class) && pageFragment instanceof MenuContainerFragment) {
            ((MenuContainerFragment)pageFragment).setMenuFragmentListener(this);
        }

        if (!ICDevice.isTablet() && showDetailContainer) {
            showDetailFragment();
        }

        invalidateSearchView();
    }

    @Override
    public void onStop() {
        super.onStop();
        setSearchVisibility(false);
    }

    /**
     * Search is only ever shown on tablets, while the menu page is selected and the current
     * company has a restaurant business type; a missing company hides it.
     */
    public void invalidateSearchView() {
        if (!ICDevice.isTablet()) {
            return;
        }
        boolean searchEnabled = isDefaultSubPageSelected();

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            searchEnabled = false;
        }
        else if (!company.getBusinessType().isRestaurant()) {
            searchEnabled = false;
        }

        if (!ICDevice.isTablet()) {
            searchEnabled = searchEnabled && mDetailContainer != null && mDetailContainer.getVisibility() == View.VISIBLE;
        }

        setSearchVisibility(searchEnabled);
    }

    private void setSearchVisibility(boolean visible) {
        // Without an attached activity, for example after the fragment is detached, nothing is
        // changed.
        RootActivity rootActivity = (RootActivity)getActivity();
        if (rootActivity == null) {
            return;
        }

        rootActivity.setSearchVisibility(visible);
    }

    public ICFragment getSubPageWithClass(Class<? extends ICFragment> pageClass) {
        int pageIndex = getSubPageIndexWithClass(pageClass);

        if (pageIndex != -1) {
            return getSubPages().get(pageIndex);
        }

        return null;
    }

    /**
     * Matches the exact runtime class, so a subclass instance does not count as a page of its
     * parent class. Returns -1 when no page matches.
     */
    public int getSubPageIndexWithClass(Class<? extends ICFragment> pageClass) {
        int index = -1;

        for (ICFragment pageFragment : getSubPages()) {
            index++;

            if (pageFragment.getClass() == pageClass) {
                return index;
            }
        }

        return -1;
    }

    @Override
    protected void showInventoryPopup()
    {
        InventoryPopupFragment.show(getFragmentManager(), getOrder(), this);
    }

    @Override
    public void onProductServiceSelected(DBProductService product, boolean buyOnce) {
        onProductSelected(product);
    }

    @Override
    public int addRegisterSubPage(Class<? extends ICFragment> pageClass) {
        int pageIndex = getSubPageIndexWithClass(pageClass);

        if (pageIndex != -1) {
            selectSubPageType(pageClass);
            return pageIndex;
        }

        ICFragment pageFragment;
        try {
            pageFragment = pageClass.newInstance();
        } catch (Exception e) {
            LogManager.log(e);
            return -1;
        }
        pageFragment.setListener(this);
        addPageToContainer(pageFragment);
        selectSubPageType(pageClass);
        return getSubPages().size() - 1;
    }

    /**
     * The offscreen limit grows with the page count so every page is kept alive; pages keep
     * listeners and form state that a destroyed and recreated fragment would lose.
     */
    private void addPageToContainer(ICFragment pageFragment) {
        getSubPages().add(pageFragment);
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setOffscreenPageLimit(getSubPages().size());
    }

    private Class<? extends ICFragment> getDefaultSubPageClass() {
        return MenuFragment.class;
    }

    /**
     * Selects the menu without opening the detail pane on phones.
     */
    private void selectDefaultPage() {
        selectSubPageType(getDefaultSubPageClass(), false);

        invalidateSearchView();
    }

    /**
     * Null before the view is created; otherwise the page at the pager's current position.
     */
    private ICFragment getCurrentSubPage() {
        if (mViewPager == null) {
            return null;
        }
        int currentPosition = mViewPager.getCurrentItem();
        return getSubPages().get(currentPosition);
    }

    public boolean isDefaultSubPageSelected() {
        return getCurrentSubPage() != null && getCurrentSubPage().getClass() == getDefaultSubPageClass();
    }

    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment fragment, int newBadgeCount) {

    }

    @Override
    public void onTipsDataDidChange() {

    }

    /**
     * Serves pages straight from the shared page list, so adding to the list and calling
     * notifyDataSetChanged is all it takes to show a new page.
     */
    final class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            return getSubPages().get(position);
        }

        @Override
        public int getCount() {
            return getSubPages().size();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }
    }

    /**
     * Turns a scanner broadcast into a product selection. The menu item id and price are read only
     * when present, so missing extras stay null rather than 0. A product id that is not found
     * locally ends the handling.
     */
    private BroadcastReceiver mScannedItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer menuItemId = null;
            if (intent.hasExtra(ScannerSearchView.SCANNED_PRODUCT_MENU_ITEM_ID)) {
                menuItemId = intent.getIntExtra(ScannerSearchView.SCANNED_PRODUCT_MENU_ITEM_ID, 0);
            }
            Double price = null;
            if (intent.hasExtra(ScannerSearchView.SCANNED_PRODUCT_ITEM_PRICE)) {
                price = intent.getDoubleExtra(ScannerSearchView.SCANNED_PRODUCT_ITEM_PRICE, 0);
            }

            DBProductService productService = DBProductService.findById(DBProductService.class, intent.getIntExtra(ScannerSearchView.SCANNED_PRODUCT_ITEM_ID,0));
            if (productService == null) {
                return;
            }

            // Cleared before the optional lookup so a menu link from an earlier scan of the same
            // product object is not reused.
            productService.menuProduct = null;

            if(menuItemId != null){
                productService.menuProduct = DBMenuProduct.findById(DBMenuProduct.class, menuItemId);
            }

            // A scanned price becomes the product's predefined price, rounded to cents, before the
            // product goes through normal selection.
            if (price != null) {
                productService.predefinedPrice = Money.roundToCents(price);
            }

            onProductSelected(productService);
        }
    };
}
