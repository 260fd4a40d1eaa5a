/*
 * Runs the register screen. It hosts a master (shopping cart) fragment and a detail fragment,
 * keeps both pointed at the current DBOrder, and turns their events into changes to that order.
 * Products reach the order through addProductService paths that handle age checks, waiver kits,
 * kits, required attributes, matrix combinations and companion products. Customers, prepaid
 * packages, bookings, tee-sheet check-ins and reward offers arrive through processInfoForPage or
 * popup listener callbacks. Before checkout, validateOrderAndRunIfValid runs local validation,
 * then a chain of optional server steps (tax, delivery, promotions, rewards), each showing a
 * loading cart while its request runs. Three broadcast receivers keep walk-in check-ins and the
 * current order in step with order saves, order deletions and customer data changes.
 */
package com.velmeren.UI.Modules.Register;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ActionCallback;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.Astro.ValidateAstroRewardsTask;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.Syncronization.Specific.EntitiesSearchTask;
import com.velmeren.Syncronization.Specific.GetAvalaraTaxTask;
import com.velmeren.Syncronization.Specific.Shipping.ValidateDeliveryTask;
import com.velmeren.Syncronization.Specific.TeeSheet.GetCheckInDetailsTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetGroupItem;
import com.velmeren.Syncronization.Specific.TeeSheet.UpdateCheckInTask;
import com.velmeren.Syncronization.Specific.TeeSheet.VoidCheckInTask;
import com.velmeren.Syncronization.Specific.WalkInCustomersPutTask;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerPrepaidPackagesPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.MatrixCombinationsPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog.InventoryPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.OrderType.OrderTypeContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes.ProductAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerDialog;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.RegisterScannerFragment;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The fragment registers itself as the listener of the master, detail, matrix, inventory and
 * prepaid-package fragments when it creates or shows them, so their selections come back through
 * the overrides below.
 */
public class RegisterFragment extends BaseRegisterFragment
        implements RegisterMasterContainerFragment.EventListener,
        RegisterDetailContainerFragment.EventListener,
        MatrixCombinationsPopupFragment.EventListener,
        InventoryPopupFragment.EventListener,
        CustomerPrepaidPackagesPopupFragment.EventListener {

    /**
     * Created once in onCreateView and never replaced. Most methods dereference this field and
     * mMasterFragment without a null check, so they rely on onCreateView having run. Only the
     * small loader helpers near the end test mMasterFragment for null.
     */
    private RegisterDetailContainerFragment mDetailFragment;
    private RegisterMasterContainerFragment mMasterFragment;
    /**
     * Kept in a field so the popup can be built, given its product, employee and customer, and
     * shown with this fragment as its listener.
     */
    private MatrixCombinationsPopupFragment mMatrixCombinationsPopupFragment;
    private CustomerPrepaidPackagesPopupFragment mCustomerPrepaidPackagesPopupFragment;
    /**
     * Non-null while a tax request is running. requestAvalaraTaxIfNeeded returns true without
     * starting a second request while it is set. The completion listener clears it before handling
     * the result.
     */
    private GetAvalaraTaxTask mGetAvalaraTaxTask = null;
    /**
     * Non-null while a delivery validation request is running. validateOrderTypeOnServerIfNeeded
     * treats it as busy and returns true. Both the success and the error handler clear it.
     */
    private ValidateDeliveryTask mValidateDeliveryTask = null;
    /**
     * True between starting and finishing the rewards download in checkAstroRewardsOnServer.
     * Together with mValidateAstroRewardsTask it makes performAstroProcessingIfNeeded report busy
     * instead of starting new work.
     */
    private boolean mIsAstroRewardsSyncInProgress = false;
    private ValidateAstroRewardsTask mValidateAstroRewardsTask = null;

    /**
     * Reloads customer data on the current order when the changed customer ids include the order's
     * customer, or when the order has no customer at all. A guest customer or an unsynced customer
     * on the order is never reloaded from this broadcast.
     */
    private BroadcastReceiver mCustomerDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            DBCustomer orderCustomer = order.getCustomer();
            if (orderCustomer == null || (!orderCustomer.isGuest && orderCustomer.isSynced())) {
                ArrayList<Integer> customerIds = intent.getIntegerArrayListExtra(EntitiesSearchTask.ENTITIES_IDS);
                // If the broadcast carries no id list, only the no-customer case triggers a
                // reload. For example, if the order's customer id is 42 and the ids are [7, 42],
                // the order reloads; with ids [7], it does not.
                if (orderCustomer == null || (customerIds != null && customerIds.contains(orderCustomer.id))) {
                    order.reloadCustomerData();
                }
            }
        }
    };

    /**
     * Runs on every order save and updates the walk-in check-ins attached to that order through
     * orderMId. A complete order stamps checkedOutDateTime with the current SQL time. Any other
     * order clears it. Status becomes OnHold for a held order and Done otherwise. Each check-in is
     * saved and its change is broadcast.
     */
    private BroadcastReceiver mOrderDidSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<DBWalkInCustomer> assignedCheckIns = new ArrayList<>();
            DBOrder order = (DBOrder) intent.getSerializableExtra(DBOrder.ORDER_KEY);
            // The query picks only undeleted rows that are not yet checked out. A check-in stamped
            // by an earlier complete save is therefore not touched again.
            List<DBWalkInCustomer> checkIns = new Select().from(DBWalkInCustomer.class)
                    .where("orderMId = ?", order.mobileId)
                    .where("isDeleted = 0")
                    .and("checkedOutDateTime is null")
                    .execute();

            boolean isOrderComplete = order.isComplete();
            boolean isOrderOnHold = order.isOnHold();

            for (DBWalkInCustomer checkIn : checkIns) {
                if (isOrderComplete) {
                    checkIn.checkedOutDateTime = DateUtil.sqlNow();
                } else {
                    checkIn.checkedOutDateTime = null;
                }
                checkIn.status = isOrderOnHold
                        ? DBWalkInCustomer.CheckInStatus.OnHold.getStatusId()
                        : DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                checkIn.markAsUpdated();
                checkIn.saveAndNotifyChanges();

                // Only check-ins of a complete order that already have an id are collected. They
                // are sent in one background put after the loop. Check-ins without an id are only
                // saved locally.
                if (isOrderComplete && checkIn.id != null) {
                    assignedCheckIns.add(checkIn);
                }
            }

            if (assignedCheckIns.size() > 0) {
                WalkInCustomersPutTask.runInBackground(assignedCheckIns);
            }
        }
    };

    /**
     * Cleans up related data for every deleted order. It replaces the current order with a new one
     * only when both orders have the same non-null id. A current order that was never saved has a
     * null id, so it is never reset by this receiver.
     */
    private BroadcastReceiver mOrderDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrder deletedOrder = (DBOrder) intent.getSerializableExtra(DBOrder.ORDER_KEY);
            DBOrder currentOrder = getOrder();
            boolean needsToResetCurrentOrder = false;
            if (currentOrder != null && currentOrder.getId() != null) {
                needsToResetCurrentOrder = currentOrder.getId().equals(deletedOrder.getId());
            }

            // cleanUpRelatedOrderData returns at once for a complete order, so only tee-sheet,
            // check-in and booking links of an unfinished order are undone.
            cleanUpRelatedOrderData(deletedOrder);

            if (needsToResetCurrentOrder) {
                initWithNewOrder();
            }
        }
    };

    /**
     * Adds a received product without asking the user anything. A product that needs required
     * attributes or a matrix combination choice is ignored here. A kit is added as its component
     * products, and only when none of them needs required attributes; otherwise nothing is added.
     * If any add throws, the trace is printed and the cart is not invalidated.
     */
    @Override
    protected void productToBuyReceived(DBProductService productService) {
        if (productService.hasRequiredAttributes() || productService.needsMatrixCombinationSelection()) {
            return;
        }
        try {
            List<DBProductService> productsToAdd = new ArrayList<>();
            if (productService.isKit) {
                List<DBProductService> kitProducts = productService.getKitProducts();
                List<DBProductService> productsThatNeedSelection = ListHelper.filter(kitProducts, new ListHelper.ItemDelegate<DBProductService, Boolean>() {
                    @Override
                    public Boolean getItem(DBProductService item) {
                        return item.hasRequiredAttributes();
                    }
                });

                // kit will be added only if it doesn't contain any product that needs extra info.
                if (productsThatNeedSelection.isEmpty()) {
                    productsToAdd.addAll(kitProducts);
                }
            } else {
                productsToAdd.add(productService);
            }

            // Each product is added on its own. Its kit values are cleared right after it enters
            // the order, the same way the other kit loops in this class do.
            for (DBProductService productToAdd : productsToAdd) {
                addProductService(productToAdd);
                productToAdd.clearKitValues();
            }
            invalidateShoppingCart();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public BaseShoppingCartFragment getShoppingCartFragment() {
        return mMasterFragment;
    }

    /**
     * The inflated view is cached in view. Later calls return it unchanged, so the child fragments
     * and the initial empty order are created only the first time. commit() only schedules the two
     * replace transactions, but the child fragment objects already exist, so initWithOrder can
     * hand them the new order immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_register, container, false);
        mDetailContainer = view.findViewById(R.id.register_detail_container);

        mDetailFragment = new RegisterDetailContainerFragment();
        mDetailFragment.setListener(this);
        mMasterFragment = new RegisterMasterContainerFragment();
        mMasterFragment.setListener(this);
        getFragmentManager().beginTransaction().replace(R.id.register_detail_container, mDetailFragment).commit();
        getFragmentManager().beginTransaction().replace(R.id.register_master_container, mMasterFragment).commit();

        initWithOrder(createEmptyOrder());

        return view;
    }

    /**
     * Reassigns the current user as salesperson on every resume. The != test compares object
     * references, so forceAssign is true whenever the order's salesperson and the current user are
     * not the same instance.
     */
    @Override
    public void onResume() {
        super.onResume();

        DBEmployee salesPerson = DBEmployee.getCurrentUser();
        if (getOrder() != null) {
            boolean forceAssign = getOrder().getSalesperson() != salesPerson;
            getOrder().assignSalesPerson(salesPerson, forceAssign);
        }

        showRegisterScannerDialogIfNeeded();
    }

    /**
     * Posts the scanner registration dialog on a Handler bound to the calling thread's looper,
     * 1000 ms later. A scanner picked in the dialog is stored through
     * KeyEventScanner.registerInputDevice by name and descriptor. The do-not-remind handler does
     * nothing here.
     */
    private void showRegisterScannerDialogIfNeeded() {
        if (!isRegisterScannerDialogNeeded()) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A register left during the delay asks again when it resumes.
                if (!isResumed()) {
                    return;
                }

                RegisterScannerDialog scannerDialog = new RegisterScannerDialog();
                scannerDialog.setListener(new RegisterScannerFragment.EventListener() {
                    @Override
                    public void onInputDeviceRegistered(InputDevice scanner) {
                        KeyEventScanner.registerInputDevice(scanner.getName(), scanner.getDescriptor());
                    }

                    @Override
                    public void doNotRemindButtonPressed() {
                    }
                });

                scannerDialog.show(getFragmentManager(), "registerScannerDialog");
            }
        }, 1000);
    }

    /**
     * Asks only on Android 11 (API level R) and later. It also asks only when no scanner
     * descriptor is stored and the user has not set the do-not-remind flag.
     */
    private static boolean isRegisterScannerDialogNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }

        return TextUtils.isEmpty(Settings.getString(KeyEventScanner.DEVICE_DESCRIPTOR_KEY))
                && !Settings.getBool(KeyEventScanner.DO_NOT_REMIND_TO_REGISTER_KEY);
    }

    @Override
    protected com.velmeren.Configuration.Module.Type getModuleType() { return com.velmeren.Configuration.Module.Type.REGISTER; }

    /**
     * All three receivers follow the same register flag as the base class's receivers, so one call
     * with true must be balanced by one call with false.
     */
    @Override
    protected void observeBroadcasts(boolean register) {
        super.observeBroadcasts(register);
        Log.i("cash register", "Register fragment: observing broadcasts " + String.valueOf(register));
        BroadcastManager.observeBroadcast(register, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(register, DBOrder.ORDER_DID_SAVE, mOrderDidSaveReceiver);
        BroadcastManager.observeBroadcast(register, DBOrder.ORDER_DELETED, mOrderDeletedReceiver);
    }

    /**
     * Replaces the order's customer inside performActionOnOrder; a null customer is ignored.
     * Pending loads for the order are cancelled and the old customer's membership discounts are
     * removed first. The new customer then drives the preferred service provider, prepaid packages
     * (shown as a modal), rewards, and sales, membership and bonus loading. On tablets the
     * customer pane is opened or reset depending on openDetails; on phones the detail pane is
     * hidden.
     */
    @Override
    protected void setOrderCustomer(final DBCustomer customer, final boolean openDetails) {
        if (customer == null) {
            return;
        }

        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();

                // The order always receives customer.getParentOrSelf(), so every lookup below uses
                // that customer rather than necessarily the one passed in.
                DBCustomer mainCustomer = customer.getParentOrSelf();
                mMasterFragment.cancelAllPendingDataLoadingRequests(order);
                // This must run before setCustomer because it reads order.getCustomer() to find
                // the old customer's membership codes.
                removeCustomerMembershipBenefits(order, order.getCustomer());

                order.setCustomer(mainCustomer);

                assignPreferredServiceProvider(mainCustomer);
                checkPrepaidPackages(mainCustomer, true);
                checkRewardsAmount(mainCustomer);
                loadCustomerSalesIfNeeded(mainCustomer);
                loadCustomerMembershipsIfNeeded(mainCustomer);
                loadCustomerBonusesIfNeeded(mainCustomer);
                invalidateShoppingCart();

                if (ICDevice.isTablet()) {
                    if (openDetails) {
                        onCustomerButtonPressed();
                    } else {
                        mDetailFragment.resetCustomersSubpage();
                    }
                }

                if (!ICDevice.isTablet()) {
                    hideDetailFragment();
                }
            }
        });
    }

    /**
     * The base class stores the order in mOrder; both child fragments are then given that same
     * instance.
     */
    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        mMasterFragment.setOrder(mOrder);
        mDetailFragment.setOrder(mOrder);
    }

    @Override
    protected DBOrder createEmptyOrder() {
        DBOrder order = DBOrder.createEmptyOrder();
        order.assignSalesPerson(DBEmployee.getCurrentUser(), true);

        return order;
    }

    /**
     * Builds a separate order that collects an unpaid balance from existingOrder. The new order is
     * marked as an additional payment, disabled, and tax-exempt, and it points back to the old
     * order through previousOrderId and previousOrderMobileId. It carries one line priced at
     * existingOrder.balance. The old customer is copied when present, and rewards are checked for
     * that customer once the order is shown.
     */
    @Override
    protected void resumeTicketWithBalance(DBOrder existingOrder) {
        DBOrder emptyOrder = DBOrder.createEmptyOrder();
        emptyOrder.isAdditionalPayment = true;
        emptyOrder.isDisabled = true;
        emptyOrder.previousOrderId = existingOrder.id;
        emptyOrder.previousOrderMobileId = existingOrder.mobileId;
        emptyOrder.setTaxExempt(true);

        DBCustomer customer = existingOrder.getCustomer();
        if (customer != null) {
            emptyOrder.setCustomer(customer);
        }

        double orderBalance = existingOrder.balance;
        // The product for the balance line is the one with SKU "000". If there is none, the first
        // product whose SKU is not "001" is used. If no product exists at all, a warning is shown
        // and the current order stays as it is.
        DBProductService balanceDueService = DBProductService.findBySku("000", "");
        if (balanceDueService == null) {
            List<DBProductService> allProductsExceptTax = DBProductService.find(String.format("sku <> '%s'", "001"));
            if (allProductsExceptTax.size() > 0) {
                balanceDueService = allProductsExceptTax.get(0);
            }
        }

        if (balanceDueService != null) {
            try {
                // The item is created first and marked as an UnpaidBalance source with the balance
                // price. It is named after the old order's id, or its mobileId when the order has
                // no id yet, and only then added with addItem.
                DBOrderItem balanceItem = emptyOrder.addProductService(balanceDueService, false, false);
                balanceItem.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                balanceItem.price = orderBalance;
                balanceItem.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), existingOrder.id == null ? existingOrder.mobileId : existingOrder.id);

                emptyOrder.addItem(balanceItem);
            } catch (Exception e) {
                e.printStackTrace();
                ICAlertDialog.warning("Not enough information to resume ticket");
                return;
            }

            // The new order replaces the current one only after the balance line was built, so a
            // failure above leaves the register unchanged.
            initWithOrder(emptyOrder);

            if (customer != null) {
                checkRewardsAmount(customer);
            }
        } else {
            ICAlertDialog.warning("Not enough information to resume ticket");
        }
    }

    @Override
    public void onRainCheckButtonPressed() {
        LogManager.log("Raincheck button pressed.");
        // The raincheck flag is set before validation starts, so the payment dialog opened by
        // validateOrderAndShowPaymentDialog sees a raincheck refund request.
        mRainCheckRefundRequested = true;
        validateOrderAndShowPaymentDialog();
    }

    /**
     * Runs successAction only after every checkout step passes. The steps run in this order:
     * validateOrder, tax, order-type or delivery validation, promotion validation, reward
     * processing, and the cash-register dialog. The callbacks are declared in reverse, each
     * starting the next step. Each IfNeeded step either calls its callback synchronously and
     * returns false, or starts a request and returns true, and only then is the cart put into
     * Loading.
     */
    @Override
    protected void validateOrderAndRunIfValid(final Runnable successAction) {
        // Re-enters this whole method. Steps that stop for user input (pending data loading, the
        // reference prompt, the cash-register dialog) receive it, so once the user finishes,
        // validation starts again from the first check.
        final Runnable callback = new Runnable() {
            @Override
            public void run() {
                validateOrderAndRunIfValid(successAction);
            }
        };

        if (!validateOrder(callback)) {
            return;
        }

        final Callback<Void> astroCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (showCashRegisterDialogIfNeeded(callback)) {
                    return;
                }

                successAction.run();
            }
        };

        final Callback<Void> validatePromotionCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (performAstroProcessingIfNeeded(astroCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        final Callback<Void> deliveryDateCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (validatePromotionsOnServerIfNeeded(validatePromotionCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        Callback<Void> taxCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (validateOrderTypeOnServerIfNeeded(deliveryDateCallback)) {
                    setShoppingCartState(BaseShoppingCartFragment.State.Loading);
                }
            }
        };

        // For example, with no tax integration and an order that is not preparable, the tax step
        // calls taxCallback at once, and the order-type step calls deliveryDateCallback at once.
        // Control reaches the promotion step without any request being sent.
        if (requestAvalaraTaxIfNeeded(false, true, taxCallback)) {
            setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        }
    }

    /**
     * Returns true only when every local check passes. The checks run in this order: pending data
     * loads, clock-in for sales, no open attributes editor, a reference when one is needed, then
     * order.validate(). The action is kept for prompts that can resume validation. Callers passing
     * null, such as the tax step, get no re-run.
     */
    private boolean validateOrder(final Runnable action) {
        hideKeyboard();

        if (!validatePendingDataLoading(action)) {
            return false;
        }

        if (!validateClockInForSaleRequirement()) {
            return false;
        }

        // The exact class is compared, so checkout is refused only while the detail pane shows
        // ProductAttributesContainerFragment itself.
        if (mDetailFragment.getCurrentSubPage().getClass() == ProductAttributesContainerFragment.class) {
            showValidationError(new DBOrder.OrderInvalidException(DBOrder.OrderInvalidException.Type.ItemDetailsOpened));
            return false;
        }

        final DBOrder order = getOrder();
        if (order.needsReferencePrompt()) {
            // With a null action the prompt receives null. Otherwise the wrapper simply runs
            // action after the reference has been entered.
            showOrderReferencePrompt(action == null ? null : new Runnable() {
                @Override
                public void run() {
                    action.run();
                }
            });

            return false;
        }

        try {
            order.validate();
        } catch (DBOrder.OrderInvalidException e) {
            final DBOrder.OrderInvalidException.Type errorType = e.getType();
            final Object userData = e.getUserData();
            if (errorType == DBOrder.OrderInvalidException.Type.EbtRestrictions) {
                // The non-null listener excludes the EBT restriction from this order's validation
                // params and reruns action, so the next pass no longer stops on that restriction.
                // The other button does nothing.
                ICAlertDialog.confirm(
                    LocalizationManager.getString(R.string.ebt_restrictions),
                    e.getMessage(),
                    R.string.app_general_ok,
                    R.string.app_general_skip,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            order.excludeFromValidationParam(DBOrder.VALIDATE_PARAM_EBT_RESTRICTION);

                            if (action != null) {
                                action.run();
                            }
                        }
                    }
                );
                return false;
            }

            // The handlers below only open helpful UI: the customer list, the shipping form, item
            // details or a refreshed cart. Control then falls through to showValidationError. Age
            // verification is the one case that shows its own dialog and returns without the
            // generic error.
            if (errorType == DBOrder.OrderInvalidException.Type.CustomerMissing) {
                onCustomerButtonPressed();
            }

            if (errorType == DBOrder.OrderInvalidException.Type.ShippingInfoMissing ||
                    errorType == DBOrder.OrderInvalidException.Type.NoItemsForShippingMethod) {

                Shipping.Type shippingType = order.getShippingOption();
                // The exception's userData can name the specific shipping type that failed.
                // Otherwise the form opens for the order's current shipping option.
                showShippingForm(userData instanceof Shipping.Type ? (Shipping.Type) userData : shippingType);
            }

            if (errorType == DBOrder.OrderInvalidException.Type.AgeVerificationRequired) {
                showAgeVerificationDialog();
                return false;
            }

            if (errorType == DBOrder.OrderInvalidException.Type.ConflictedShippingMethods) {
                mDetailFragment.showDetailsForOrderItem((DBOrderItem) userData);
            }

            if (errorType == DBOrder.OrderInvalidException.Type.RestrictionsApplied) {
                invalidateShoppingCart();
            }

            if (errorType == DBOrder.OrderInvalidException.Type.ReturnDetailsRequired) {
                mDetailFragment.showDetailsForOrderItem((DBOrderItem) userData);
            }

            showValidationError(e);

            return false;
        }

        return true;
    }

    /**
     * Opens the details of a valid customer, or the customer list when the order has only a guest
     * or no customer.
     */
    @Override
    public void onCustomerButtonPressed() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        final DBCustomer customer = order.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mDetailFragment.onCustomerDetailsRequested(customer);
        } else {
            mDetailFragment.selectSubPageType(RegisterCustomersListContainerFragment.class);
        }
    }

    /**
     * The POS alert opens the Notes subpage of the customer details, and only when the order has a
     * valid customer.
     */
    @Override
    public void onPosAlertPressed() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        final DBCustomer customer = order.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mDetailFragment.onCustomerDetailsRequested(customer, CustomerDetailFragment.Subpage.Notes);
        }
    }

    /**
     * The popup lists the valid customer's prepaid packages. A selection comes back through
     * onPrepaidPackageItemSelected.
     */
    @Override
    public void onCustomerPackagesButtonPressed() {
        DBCustomer customer = getOrder().getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            mCustomerPrepaidPackagesPopupFragment = new CustomerPrepaidPackagesPopupFragment();
            mCustomerPrepaidPackagesPopupFragment.setCustomer(customer);
            mCustomerPrepaidPackagesPopupFragment.setListener(this);
            PopupFragment.show(getFragmentManager(), mCustomerPrepaidPackagesPopupFragment);
        }
    }

    @Override
    public void onCustomerClearButtonPressed() {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                clearOrderCustomer();
            }
        });
    }

    /**
     * A disabled order, such as the balance order built by resumeTicketWithBalance, keeps its
     * customer. Membership discounts are removed while the old customer is still readable. The
     * customer info is then cleared, and the guest customer is set when one exists.
     */
    @Override
    protected void clearOrderCustomer() {
        DBOrder order = getOrder();
        if (order == null || order.isDisabled) {
            return;
        }

        removeCustomerMembershipBenefits(order, order.getCustomer());

        order.setCustomerInfo(null);
        mMasterFragment.cancelAllPendingDataLoadingRequests(order);

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            order.setCustomer(guestCustomer);
        }

        invalidateShoppingCart();
        mDetailFragment.resetCustomersSubpage();
    }

    /**
     * addRegisterSubPage returns -1 when no page was added, so the form is left alone. Otherwise
     * the new page at that index is cast to OrderTypeContainerFragment and given the order type
     * that matches shippingType.
     */
    private void showShippingForm(Shipping.Type shippingType) {
        int pageIndex = addRegisterSubPage(OrderTypeContainerFragment.class);
        if (pageIndex == -1) {
            return;
        }

        //set required order type
        OrderTypeContainerFragment orderTypeFragment = (OrderTypeContainerFragment) mDetailFragment.getSubPages().get(pageIndex);
        orderTypeFragment.setOrderType(DBOrderType.fromShippingType(shippingType));
    }

    /**
     * Returns true when reward work is already running or has just been started, and false after
     * calling callback synchronously. While busy, callback is not called for this pass. Rewards
     * are offered once per order that is neither a full refund nor a system order. After that, any
     * non-refund reward item in the cart is checked on the server before checkout continues.
     */
    private boolean performAstroProcessingIfNeeded(final Callback<Void> callback) {
        if (mIsAstroRewardsSyncInProgress || mValidateAstroRewardsTask != null) {
            return true;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableAstroIntegration) {
            callback.onSuccess(null);
            return false;
        }

        DBOrder order = getOrder();
        final List<DBOrderItem> orderItems = order.getItems();
        if (!order.isFullRefund() && !order.isSystem() && !order.isAstroRewardsRequested()) {
            return checkAstroRewardsOnServer(company.getAstroConfiguration(), callback);
        }

        DBOrderItem astroRewardItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isAstroReward() && !item.isRefund();
            }
        });

        if (astroRewardItem != null) {
            return validateAstroRewardsOnServer(callback);
        }

        callback.onSuccess(null);
        return false;
    }

    /**
     * Groups the non-refund reward items by reward id into one request. For example, two items
     * with the same reward id and quantities 1 and 2 become one reward holding two eligible
     * products. Each product's sku comes from the configuration's matching field, not necessarily
     * from the item's own SKU.
     */
    private boolean validateAstroRewardsOnServer(final Callback<Void> callback) {
        final DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        // With no order or company, the method returns false without calling callback, so the
        // checkout chain stops here.
        if (order == null || company == null) {
            return false;
        }

        List<DBOrderItem> astroRewardItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.isAstroReward();
            }
        });

        GetAstroRewardsTask.AstroRewards rewards = new GetAstroRewardsTask.AstroRewards();
        for (final DBOrderItem item : astroRewardItems) {
            if (item.isRefund()) {
                continue;
            }

            DBProductService productService = item.getProductService();
            if (productService == null) {
                continue;
            }

            GetAstroRewardsTask.AstroReward reward = ListHelper.firstOrDefault(rewards.rewards, new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroReward, Boolean>() {
                @Override
                public Boolean getItem(GetAstroRewardsTask.AstroReward reward) {
                    return reward.rewardId.equals(item.getAstroRewardId());
                }
            });

            if (reward == null) {
                reward = new GetAstroRewardsTask.AstroReward();
                reward.rewardId = item.getAstroRewardId();
                rewards.rewards.add(reward);
            }

            GetAstroRewardsTask.AstroItem astroItem = new GetAstroRewardsTask.AstroItem();
            astroItem.sku = company.getAstroConfiguration().getMatchingFieldValue(productService);
            astroItem.quantity = item.quantity;

            reward.eligibleProducts.add(astroItem);
        }

        DBCustomer customer = order.getCustomer();
        // Without a valid synced customer, every listed reward item is removed with an error. The
        // method returns false and callback is not called.
        if (customer != null && DBCustomer.isValidSyncedCustomer(customer)) {
            rewards.customerId = customer.id;
        } else {
            removeInvalidAstroRewards(rewards.rewards);
            return false;
        }

        final GetAstroRewardsTask.AstroRewards finalRewards = rewards;
        mValidateAstroRewardsTask = new ValidateAstroRewardsTask(rewards, new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, List<GetAstroRewardsTask.AstroReward> rewardsList) {
                // If the view is gone, the handler returns before touching the cart, the task
                // field or callback.
                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                mValidateAstroRewardsTask = null;

                // A failed or empty response removes all reward items that were sent. Otherwise
                // only the rewards the server marks invalid are removed. Checkout continues
                // through callback only when none is invalid.
                if (!success || rewardsList == null || rewardsList.isEmpty()) {
                    removeInvalidAstroRewards(finalRewards.rewards);
                } else {
                    List<GetAstroRewardsTask.AstroReward> invalidRewards = ListHelper.filter(rewardsList, new ListHelper.ItemDelegate<GetAstroRewardsTask.AstroReward, Boolean>() {
                        @Override
                        public Boolean getItem(GetAstroRewardsTask.AstroReward reward) {
                            return !reward.isValid;
                        }
                    });
                    if (invalidRewards.isEmpty()) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        removeInvalidAstroRewards(invalidRewards);
                    }
                }
            }
        });
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidateAstroRewardsTask.execute();

        return true;
    }

    /**
     * Shows a single error, then removes every order item whose reward id equals one of the given
     * rewards. Objects.equals also matches two null ids, and refund items are included. Items are
     * removed without per-item notification, then the order is recalculated once.
     */
    private void removeInvalidAstroRewards(final List<GetAstroRewardsTask.AstroReward> incorrectRewards) {
        DBOrder order = getOrder();
        List<DBOrderItem> orderItems = order.getItems();
        ICAlertDialog.error(R.string.astro_validation_error);
        for (final GetAstroRewardsTask.AstroReward reward : incorrectRewards) {
            List<DBOrderItem> rewardItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return Objects.equals(reward.rewardId, item.getAstroRewardId());
                }
            });

            for (DBOrderItem item : rewardItems) {
                order.removeItem(item, false);
            }
        }

        order.onOrderChanged();
        invalidateShoppingCart();
    }

    /**
     * Downloads the rewards available to the customer's parent-or-self. An invalid customer skips
     * straight to callback. Each offered reward that has an applicable free item becomes a
     * candidate. If none qualifies, callback continues checkout. Otherwise the cashier is asked
     * whether to apply them.
     */
    private boolean checkAstroRewardsOnServer(final DBCompany.AstroConfiguration configuration, final Callback<Void> callback) {
        final DBOrder order = getOrder();
        final DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            callback.onSuccess(null);
            return false;
        }

        mIsAstroRewardsSyncInProgress = true;
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);

        AstroRewardsSyncManager.requestAstroRewards(customer.getParentOrSelf(), new TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, final List<GetAstroRewardsTask.AstroReward> rewards) {
                if (getView() == null) {
                    return;
                }

                mIsAstroRewardsSyncInProgress = false;

                order.reloadCustomerData();

                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                // The order is marked as requested even after a failure, so
                // performAstroProcessingIfNeeded never downloads rewards twice for the same order.
                // The next pass goes to validation instead.
                order.setAstroRewardsRequested(true);

                if (!success || rewards == null || rewards.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }

                List<GetAstroRewardsTask.AstroReward> filteredRewards = filterAstroRewards(order, rewards);
                if (filteredRewards.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }

                final List<DBOrderItem> orderItems = order.getItems();
                final List<GetAstroRewardsTask.AstroRewardInfo> freeItems = new ArrayList<>();
                for (GetAstroRewardsTask.AstroReward reward : filteredRewards) {
                    GetAstroRewardsTask.AstroRewardInfo rewardInfo = reward.getApplicableFreeItem(configuration, orderItems);
                    if (rewardInfo != null) {
                        freeItems.add(rewardInfo);
                    }
                }

                if (freeItems.isEmpty()) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                    return;
                }

                ICAlertDialog.confirm(
                    R.string.astro_rewards_available,
                    Integer.valueOf(R.string.astro_rewards_available_confirmation),
                    R.string.app_general_yes, R.string.app_general_no,
                    new DialogInterface.OnClickListener() {
                        // Accepting applies the rewards only if every candidate accepts the
                        // customer; any mismatch returns silently. Accepting never calls callback,
                        // so checkout has to be started again. Because the order is now marked as
                        // requested, that next pass validates the new reward items. Declining
                        // continues checkout.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //check if the customer matches
                            for (GetAstroRewardsTask.AstroRewardInfo info : freeItems) {
                                if (!info.astroReward.validateCustomer(customer)) {
                                    return;
                                }
                            }
                            processAstroRewards(freeItems, false);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    }
                );
            }
        });

        return true;
    }

    /**
     * Returns true when a tax request is already running or was just started, and false after
     * calling callback or when validation failed. forceRequest asks again even if tax was already
     * calculated. skipOrderValidation false runs validateOrder(null) first, and any failure there
     * shows its error and sends no request.
     */
    private boolean requestAvalaraTaxIfNeeded(boolean forceRequest, boolean skipOrderValidation, final Callback<Void> callback) {
        if (mGetAvalaraTaxTask != null) {
            return true;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.useAvalaraTax || (getOrder().isTaxCalculated() && !forceRequest)) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }

        if (skipOrderValidation || validateOrder(null)) {
            requestAvalaraTax(callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the request from the order as it is at call time. On success the per-item taxes from
     * the response are written into the order before callback runs. On failure the retry button
     * calls this method again with the same callback, rebuilding the request from the current
     * order. Cancel leaves the chain stopped.
     */
    private void requestAvalaraTax(final Callback<Void> callback) {
        GetAvalaraTaxTask.AvalaraOrderInfo orderInfo = GetAvalaraTaxTask.AvalaraOrderInfo.fromOrder(getOrder());
        mGetAvalaraTaxTask = new GetAvalaraTaxTask(orderInfo, new GetAvalaraTaxTask.GetAvalaraTaxCompletionListener() {
            @Override
            public void onGetAvalaraTaxCompleted(boolean success, String errorMessage, GetAvalaraTaxTask.AvalaraOrderInfo orderInfo) {
                mGetAvalaraTaxTask = null;
                setShoppingCartState(BaseShoppingCartFragment.State.Default);

                if (success) {
                    getOrder().setTax(orderInfo.items);
                    invalidateShoppingCart();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    ICAlertDialog.confirm(
                        LocalizationManager.getString(R.string.avalara_error_title),
                        errorMessage,
                        Integer.valueOf(R.string.app_general_retry), null, Integer.valueOf(R.string.app_general_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestAvalaraTax(callback);
                            }
                        }, null, null
                    );
                }
            }
        });
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mGetAvalaraTaxTask.execute();
    }

    /**
     * An order that is not preparable needs no delivery check and goes straight to callback.
     */
    private boolean validateOrderTypeOnServerIfNeeded(final Callback<Void> callback) {
        if (mValidateDeliveryTask != null) {
            return true;
        }

        DBOrder order = getOrder();

        if (!order.isPreparable()) {
            if (callback != null) {
                callback.onSuccess(null);
            }
            return false;
        }

        validateOrderTypeOnServer(callback);
        // A preparable order without a shipping date starts no request.
        return mValidateDeliveryTask != null;
    }

    /**
     * Checks the order's delivery slot on the server and applies the returned fee. An order
     * without a shipping date gets no request: its dates are cleared and the shipping form opens.
     * A null result, a result without a time, a failure to apply the fee, or an error response all
     * lead to the same reset. callback runs only after the fee is applied.
     */
    private void validateOrderTypeOnServer(final Callback<Void> callback) {
        final DBOrder order = getOrder();

        if (order.shippingDate == null) {
            resetShippingDateAndShowShippingForm();
            return;
        }

        mValidateDeliveryTask = new ValidateDeliveryTask(order, new Callback<ValidateDeliveryTask.ValidateDeliveryResult>() {
            @Override
            public void onSuccess(ValidateDeliveryTask.ValidateDeliveryResult result) {
                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                mValidateDeliveryTask = null;

                if (result == null || result.time == null) {
                    resetShippingDateAndShowShippingForm();
                } else {
                    DBOrderItem deliveryFeeItem = order.getDeliveryFeeItem();
                    // The old fee is taken from the existing delivery fee item, or 0 when there is
                    // none. For example, an old fee of 5.0 and a returned fee of 7.5 trigger the
                    // toast. No fee item and a null result fee give 0 and 0, so no toast is shown.
                    double oldFeeAmount = deliveryFeeItem != null ? deliveryFeeItem.price : 0;
                    try {
                        order.applyDeliveryFee(result.fee);
                    } catch (Exception e) {
                        LogManager.log(e);
                        resetShippingDateAndShowShippingForm();
                        return;
                    }

                    double newFeeAmount = result.fee != null ? result.fee.amount : 0;
                    if (oldFeeAmount != newFeeAmount) {
                        ICAlertDialog.toastMessage(R.string.delivery_fee_amount_changed);
                    }

                    // inCaseCallbacks is executed not on main thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateShoppingCart();
                        }
                    });

                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError(Exception ex) {
                if (getView() == null) {
                    return;
                }

                setShoppingCartState(BaseShoppingCartFragment.State.Default);
                mValidateDeliveryTask = null;

                resetShippingDateAndShowShippingForm();
            }
        });
        setShoppingCartState(BaseShoppingCartFragment.State.Loading);
        mValidateDeliveryTask.execute();
    }

    /**
     * Clears all three shipping dates and opens the shipping form for the order's current shipping
     * option. The option is read before the dates are cleared.
     */
    private void resetShippingDateAndShowShippingForm() {
        final DBOrder order = getOrder();
        Shipping.Type shippingType = order.getShippingOption();
        order.setShippingDates(null, null, null);

        // inCaseCallbacks is executed not on main thread
        final Shipping.Type finalShippingType = shippingType;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShippingForm(finalShippingType);
            }
        });
    }

    /**
     * Holds the current order and starts a new one, returning true on success. If validation
     * fails, the previous validation param is restored, the error is shown, the order stays
     * current, and the method returns false.
     */
    private boolean putOnHoldAndClearCurrentOrder() {
        DBOrder order = getOrder();
        if (order == null) {
            return false;
        }

        // A validation parameter of 1 relaxes validation for holding, so an order can be held when
        // it could not be paid. An order that is not held gets its own parameter back for checkout.
        int validationParam = order.getValidationParam();
        order.setValidationParam(DBOrder.VALIDATE_PARAM_ON_HOLD);
        try {
            order.validate();
            order.saveAsOnHoldAndNotify();
            initWithNewOrder();

            return true;
        } catch (DBOrder.OrderInvalidException e) {
            order.setValidationParam(validationParam);
            showValidationError(e);
        }

        return false;
    }

    /**
     * Handles navigation parameters in a fixed order: bookings, tee-sheet check-in, prepaid
     * package item, customer, buy-again customer, then reward. Because "customer" is applied
     * before "buyAgainCustomer", a valid customer set by the first makes the second a no-op.
     */
    @Override
    public void processInfoForPage(Map<String, Object> params) {
        super.processInfoForPage(params);

        if (params.containsKey("bookingMobileIds")) {
            processBookingData(params.get("bookingMobileIds"));
        }

        if (params.containsKey("teeSheetOrderId")) {
            processTeeSheetOrder(params.get("teeSheetOrderId"));
        }

        if (params.containsKey("orderPackageItem") && params.containsKey("orderPackageItemCustomer")) {
            processOrderPackageItem(params.get("orderPackageItem"), params.get("orderPackageItemCustomer"));
        }

        if (params.containsKey("customer")) {
            setOrderCustomer((DBCustomer) params.get("customer"), false);
        }

        if (params.containsKey("buyAgainCustomer")) {
            processBuyAgainCustomer(params.get("buyAgainCustomer"));
        }

        if (params.containsKey("astroReward")) {
            processAstroReward(params.get("astroReward"), params.get("astroItem"), params.get("product"));
        }
    }

    /**
     * A buy-again product is added with quantity 1 and no preset employee or customer. It is not a
     * prepaid package, does not open details, and recalculates tax.
     */
    @Override
    protected void onBuyAgain(DBProductService productService) {
        addProductService(productService, null, null, false, false);
    }

    /**
     * The buy-again customer is only applied when the order has no valid customer yet, so it never
     * replaces one already chosen.
     */
    private void processBuyAgainCustomer(final Object customerValue) {
        if (!(customerValue instanceof DBCustomer)) {
            return;
        }

        DBOrder order = getOrder();
        if (order == null || DBCustomer.isValidCustomer(order.getCustomer())) {
            return;
        }

        setOrderCustomer((DBCustomer) customerValue, false);
    }

    /**
     * Loads a tee-sheet check-in by id and turns it into a new order. A non-Integer value or an id
     * of 0 is ignored. The request id is written onto the returned check-in, so
     * cancelTeeSheetOrder can later void that same id. On failure only an error toast is shown.
     */
    private void processTeeSheetOrder(Object orderIdValue) {
        if (!(orderIdValue instanceof Integer)) {
            return;
        }

        final Integer orderId = (Integer) orderIdValue;
        if (orderId == 0) {
            return;
        }

        ICProgressDialog.loading(R.string.tee_sheet_loading_order);

        GetCheckInDetailsTask.CheckInDetailsRequest request = new GetCheckInDetailsTask.CheckInDetailsRequest();
        request.checkinId = orderId;

        new GetCheckInDetailsTask(request, new GetCheckInDetailsTask.GetCheckInDetailsCompletionListener() {
            @Override
            public void onGetCheckInDetailsCompleted(boolean success, String errorMessage, TeeSheetCheckIn checkInEntryInfo) {
                ICProgressDialog.dismiss();
                if (success) {
                    checkInEntryInfo.id = orderId;
                    createOrderFromTeeSheetCheckIn(checkInEntryInfo);
                } else {
                    ICAlertDialog.toastError(errorMessage);
                }
            }
        }).execute();
    }

    /**
     * Both values must have the exact expected types, otherwise nothing happens.
     */
    private void processOrderPackageItem(Object packageItemValue, Object customerValue) {
        if (!(packageItemValue instanceof DBOrderPackageItem)) {
            return;
        } else if (!(customerValue instanceof DBCustomer)) {
            return;
        }

        processOrderPackageItem((DBOrderPackageItem) packageItemValue, (DBCustomer) customerValue);
    }
    /**
     * Redeems up to the unused quantity of a prepaid package item in the current order. The
     * package is skipped if it is deleted, has no positive quantity, or its product is missing or
     * deleted. It is also skipped when the order already has a valid synced customer who is
     * neither the package owner nor a relative. Matching cart lines are converted first; only when
     * none matches is the package's own product added.
     */
    private void processOrderPackageItem(DBOrderPackageItem packageItem, DBCustomer orderCustomer) {
        DBOrder order = getOrder();
        if (order == null || packageItem.isDeleted || packageItem.quantity <= 0) {
            return;
        }

        DBProductService packageService = DBProductService.findBySku(packageItem.sku, null);
        if (packageService == null) {
            return;
        }

        if (packageService.isDeleted) {
            return;
        }

        DBCustomer currentCustomer = order.getCustomer();
        if (DBCustomer.isValidSyncedCustomer(currentCustomer) && !currentCustomer.id.equals(orderCustomer.id)) {
            if (!currentCustomer.isRelativeOf(orderCustomer)) {
                return;
            }
        }

        List<DBOrderItem> orderItems = order.getItems();
        // Remaining quantity is the package quantity minus what this order already redeems from
        // it. For example, a package of 5 with 2 already redeemed leaves 3. Money.subtract is used
        // for every quantity step here.
        double remainingQuantity = Money.subtract(packageItem.quantity, order.getOrderPackageItemsQuantity(packageItem.id, null));

        if (remainingQuantity > 0) {
            final Integer productId = packageItem.productId;

            List<String> applicableProductSkus = new ArrayList<>();
            if (!TextUtils.isEmpty(packageItem.discountCode)) {
                DBDiscount discount = DBDiscount.findByCouponCode(packageItem.discountCode, DBDiscount.Role.AutomatedDiscount);
                if (discount != null) {
                    applicableProductSkus = ListHelper.select(discount.getAppliedProducts(), new ListHelper.ItemDelegate<DBDiscountAppliedToProductService, String>() {
                        @Override
                        public String getItem(DBDiscountAppliedToProductService item) {
                            return item.productSku;
                        }
                    });
                }
            }

            final List<String> finalDiscountSkuList = applicableProductSkus;
            // A line matches by the package's product id, or by any SKU the package's automated
            // discount applies to. Prepaid lines and lines with no positive quantity are excluded.
            List<DBOrderItem> matchedItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return (item.productId.equals(productId) || finalDiscountSkuList.contains(item.sku)) && !item.isPrepaidPackage() && item.quantity > 0;
                }
            });

            if (matchedItems.size() > 0) {
                for (DBOrderItem orderItem : matchedItems) {
                    // Example with 3 remaining and matching lines of 2 and 4: the first line is
                    // redeemed whole, leaving 1. The second is cut to 3, and a clone with quantity
                    // 1 is redeemed and inserted at position 0, leaving 0, which ends the loop.
                    if (orderItem.quantity <= remainingQuantity) {
                        applyRedemptionQuantity(order, orderItem, packageItem.id, orderItem.quantity);

                        remainingQuantity = Money.subtract(remainingQuantity, orderItem.quantity);
                    } else {
                        orderItem.quantity = Money.subtract(orderItem.quantity, remainingQuantity);
                        orderItem.onItemChanged();

                        DBOrderItem clonedItem = orderItem.clone(true);
                        if (clonedItem != null) {
                            applyRedemptionQuantity(order, clonedItem, packageItem.id, remainingQuantity);

                            try {
                                order.addItem(clonedItem, 0, false);

                                remainingQuantity = 0;
                            } catch (Exception ex) {
                                ICAlertDialog.toastError(ex.getMessage());
                                LogManager.log(ex);
                                return;
                            }
                        }
                    }

                    if (remainingQuantity <= 0) {
                        break;
                    }
                }
            } else {
                // Without matches, the package product is added as a prepaid item. Redemption of 1
                // is then applied to the first element of orderItems, the list read before the
                // add. When that list was empty, nothing is marked.
                onProductServiceSelected(packageService, null, null, true, false, true);

                if (!orderItems.isEmpty()) {
                    applyRedemptionQuantity(order, orderItems.get(0), packageItem.id, 1d);
                }
            }

            // The package owner becomes the order's customer unless the current customer is a
            // relative of that owner.
            if (currentCustomer == null || !currentCustomer.isRelativeOf(orderCustomer)) {
                setOrderCustomer(orderCustomer, false);
            }

            order.onOrderChanged();
            invalidateShoppingCart();
        }
    }

    /**
     * Turns an order item into a package redemption. The item is linked to the package item,
     * automated and item-level discounts are cleared and disabled, and both its quantity and
     * redemption quantity are set. The item then costs nothing. When the package carries a
     * discount code that resolves to an automated discount, this is done with a zero-amount
     * PriceOverride discount assigned to the item. Otherwise the price itself is set to 0.0.
     */
    private void applyRedemptionQuantity(DBOrder order, DBOrderItem orderItem, Integer orderPackageItemId, Double redemptionQuantity) {
        orderItem.setPrepaidPackage(true);
        orderItem.orderPackageItemId = orderPackageItemId;
        orderItem.setDisableAutomatedDiscounts(true);
        orderItem.setAutomatedOrderDiscount(null);
        orderItem.setItemLevelDiscountsToApply(new ArrayList<DBDiscount>());
        orderItem.reloadOrderDiscounts();
        orderItem.redemptionQuantity = redemptionQuantity;
        orderItem.quantity = redemptionQuantity;
        orderItem.onItemChanged();

        DBOrderPackageItem orderPackageItem = orderItem.getOrderPackageItem();
        if (orderPackageItem != null && !TextUtils.isEmpty(orderPackageItem.discountCode)) {
            DBDiscount discount = DBDiscount.findByCouponCode(orderPackageItem.discountCode, DBDiscount.Role.AutomatedDiscount);
            if (discount == null) {
                orderItem.price = 0.0;
                return;
            }

            DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, order);
            orderDiscount.amount = 0.0;
            orderDiscount.amountType = DBDiscount.AmountType.PriceOverride.getValue();
            orderDiscount.setAssignmentType(DBOrderDiscount.AssignmentType.AssignedToItem);
            orderDiscount.saveWithoutRelations();
        } else {
            orderItem.price = 0.0;
        }
    }

    /**
     * A reward chosen elsewhere is applied with createNewItem true, so a reward line is added even
     * when the cart has no matching product.
     */
    private void processAstroReward(Object rewardValue, Object astroItemValue, Object productValue) {
        if (!(rewardValue instanceof GetAstroRewardsTask.AstroReward) ||
            !(astroItemValue instanceof GetAstroRewardsTask.AstroItem) ||
            !(productValue instanceof DBProductService.SearchItem)) {
            return;
        }

        if (getOrder() == null) {
            return;
        }

        GetAstroRewardsTask.AstroRewardInfo rewardInfo = new GetAstroRewardsTask.AstroRewardInfo();
        rewardInfo.astroReward = (GetAstroRewardsTask.AstroReward) rewardValue;
        rewardInfo.astroItem = (GetAstroRewardsTask.AstroItem) astroItemValue;
        rewardInfo.localItem = (DBProductService.SearchItem) productValue;

        processAstroRewards(Collections.singletonList(rewardInfo), true);
    }

    /**
     * Spreads each reward's free quantity over cart lines with the same SKU that are not already
     * reward lines and have a positive quantity. For example, with a free quantity of 3 and lines
     * of 2 and 5: the first line becomes a reward whole, leaving 1. The second is cut to 4 and a
     * new reward line of 1 is created. Any free quantity left when the lines run out becomes a new
     * reward line.
     */
    private void processAstroRewards(List<GetAstroRewardsTask.AstroRewardInfo> rewardInfos, boolean createNewItem) {
        final DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        try {
            for (GetAstroRewardsTask.AstroRewardInfo rewardInfo : rewardInfos) {

                final DBProductService item = DBProductService.createFromSearchItem(rewardInfo.localItem);
                List<DBOrderItem> matchingItems = ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem orderItem) {
                        return item.sku != null && item.sku.equals(orderItem.sku) && !orderItem.isAstroReward() && orderItem.quantity > 0;
                    }
                });

                // When applying offered rewards (createNewItem false), a reward with no matching
                // line in the cart is skipped.
                if (matchingItems.isEmpty() && !createNewItem) {
                    continue;
                }

                int freeQuantityLeft = rewardInfo.astroReward.freeQuantity;
                for (DBOrderItem orderItem : matchingItems) {
                    if (orderItem.quantity <= freeQuantityLeft) {
                        makeItemAstroReward(orderItem, rewardInfo, orderItem.quantity);
                        // The (int) cast drops any fraction. For example, 3 free minus a line of
                        // 1.5 leaves 1, not 1.5.
                        freeQuantityLeft = (int) (freeQuantityLeft - orderItem.quantity);
                    } else {
                        orderItem.quantity = orderItem.quantity - freeQuantityLeft;
                        orderItem.onItemChanged();

                        createAstroRewardOrderItem(item, rewardInfo, freeQuantityLeft);
                        freeQuantityLeft = 0;
                    }

                    if (freeQuantityLeft == 0) {
                        break;
                    }
                }

                if (freeQuantityLeft > 0) {
                    createAstroRewardOrderItem(item, rewardInfo, freeQuantityLeft);
                }
            }
        } catch (Exception ex) {
            ICAlertDialog.reportException(ex);
            return;
        }

        order.setAstroRewardsRequested(true);

        order.onOrderChanged();
        invalidateShoppingCart();
    }

    /**
     * Grouping is turned off on the product before it is added. The resulting line is then made a
     * reward line for the given quantity.
     */
    private void createAstroRewardOrderItem(DBProductService item, GetAstroRewardsTask.AstroRewardInfo rewardInfo, double quantity) throws Exception {
        item.enableGrouping(false);

        DBOrderItem orderItem = addProductService(item);
        makeItemAstroReward(orderItem, rewardInfo, quantity);
    }

    /**
     * A reward line carries the reward id and item id that the validation and removal methods
     * above match on. Its only item-level discount is a 100 percent discount named after the
     * program and marked with the system reward code. Automated discounts are disabled so nothing
     * else applies to it.
     */
    private void makeItemAstroReward(DBOrderItem orderItem, GetAstroRewardsTask.AstroRewardInfo rewardInfo, double quantity) {
        orderItem.quantity = quantity;
        orderItem.setAstroRewardId(rewardInfo.astroReward.rewardId);
        orderItem.setAstroItemId(rewardInfo.astroItem.id);
        orderItem.setDisableAutomatedDiscounts(true);
        orderItem.setItemLevelDiscountsToApply(
            Collections.singletonList(
                new DBDiscount(100.0, DBDiscount.AmountType.Percentage, rewardInfo.astroReward.programName, DBDiscount.SYSTEM_CODE_ASTRO)
            )
        );
        orderItem.onItemChanged();
    }

    /**
     * Builds a fresh order from a check-in and shows it. The check-in is stored on the order,
     * where the update and void methods read it later. Each player's green fee and cart fee become
     * grouped order lines. Any failure, such as a missing tee-sheet product, is reported and the
     * current order stays.
     */
    private void createOrderFromTeeSheetCheckIn(TeeSheetCheckIn checkInEntryInfo) {
        try {
            DBOrder order = createEmptyOrder();
            order.getCustomAttributes().teeSheetCheckinInfo = checkInEntryInfo;

            // With more than eight players, fees are grouped across the whole check-in by product
            // and price. Otherwise they are grouped per tee time.
            boolean calculateWithEverybody = checkInEntryInfo.customers.size() > 8;
            Map<String, TeeSheetGroupItem> groupItems = new HashMap<>();
            for (TeeSheetCustomer customer : checkInEntryInfo.customers) {
                if (customer.greenFee != null) {
                    DBProductService productService = getTeeSheetProduct(customer.greenSku, TeeSheetCheckIn.DEFAULT_GREEN_FEE_BUNDLE_SKU, TeeSheetCheckIn.DEFAULT_GREEN_FEE_SKU);
                    addTeeSheetProductToGroup(calculateWithEverybody, groupItems, productService, customer, customer.greenFee);
                }

                if (customer.cartFee != null) {
                    DBProductService productService = getTeeSheetProduct(customer.cartSku, TeeSheetCheckIn.DEFAULT_CART_FEE_BUNDLE_SKU, TeeSheetCheckIn.DEFAULT_CART_FEE_SKU);
                    addTeeSheetProductToGroup(calculateWithEverybody, groupItems, productService, customer, customer.cartFee);
                }
            }

            for (TeeSheetGroupItem groupItem : groupItems.values()) {
                addTeeSheetOrderItemToOrder(order, groupItem.service, groupItem.customers, groupItem.price);
            }

            order.onOrderChanged();

            initWithOrder(order);
        } catch (Exception ex) {
            ICAlertDialog.reportException(ex);
        }
    }

    /**
     * Collects players who share a product under one key. For example, product SKU G at price 40.0
     * gives the key "G40.0" when grouping by price. Grouping by tee time 12 gives the key "G12".
     * The first player under a key sets the group's price.
     */
    private void addTeeSheetProductToGroup(boolean calculateWithEverybody, Map<String, TeeSheetGroupItem> groupItems, DBProductService productService, TeeSheetCustomer customer, double price) {
        String groupKey;
        if (calculateWithEverybody) {
            groupKey = String.format("%s%s", productService.sku, price);
        } else {
            groupKey = String.format("%s%s", productService.sku, customer.teeTimeId);
        }

        TeeSheetGroupItem groupItem = groupItems.get(groupKey);
        if (groupItem == null) {
            groupItem = new TeeSheetGroupItem(productService, price);
            groupItems.put(groupKey, groupItem);
        }

        groupItem.add(customer);
    }

    /**
     * Tries the names in order and returns the first non-empty SKU that resolves to a product. If
     * none does, it throws, which aborts building the tee-sheet order.
     */
    private DBProductService getTeeSheetProduct(String ...names) throws Exception {
        DBProductService productService = null;
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) {
                productService = DBProductService.findBySku(name, "");
                if (productService != null) {
                    break;
                }
            }
        }

        if (productService == null) {
            throw new Exception("Tee Sheet product not found");
        }

        return productService;
    }

    /**
     * A group with a null price adds nothing. For a kit, every component from
     * getKitProducts(price, price) becomes a line for all players in the group. Otherwise one line
     * is created and given the group price.
     */
    private void addTeeSheetOrderItemToOrder(DBOrder order, DBProductService productService, List<TeeSheetCustomer> customerInfoList, Double price) throws Exception {
        if (price != null) {
            if (productService.isKit) {
                List<DBProductService> kitProducts = productService.getKitProducts(price, price);
                for (DBProductService kitProduct : kitProducts) {
                    createTeeSheetOrderItem(order, kitProduct, customerInfoList);
                    kitProduct.clearKitValues();
                }
            } else {
                DBOrderItem orderItem = createTeeSheetOrderItem(order, productService, customerInfoList);
                orderItem.price = price;
            }
        }
    }

    /**
     * The line keeps its players so updateTeeSheetOrderIfNeeded can split its total back per
     * player. Its quantity is multiplied by the number of players, so a quantity of 1 with 4
     * players becomes 4.
     */
    private DBOrderItem createTeeSheetOrderItem(DBOrder order, DBProductService productService, List<TeeSheetCustomer> customerInfoList) throws Exception {
        DBOrderItem orderItem = order.addProductService(productService, true);
        orderItem.getCustomAttributes().teeSheetCustomersInfo = customerInfoList;
        orderItem.quantity = Money.multiply(orderItem.quantity, customerInfoList.size(), 0);
        orderItem.onItemChanged();

        return orderItem;
    }

    /**
     * Undoes the links of an unfinished order: tee-sheet check-ins, the walk-in check-in and
     * associated appointments. A failure in one step is only logged and does not stop the next. A
     * complete order is left untouched.
     */
    private void cleanUpRelatedOrderData(final DBOrder order) {
        if (order.isComplete()) {
            return;
        }

        cancelRelatedTeeSheetForOrder(order);

        try {
            DBWalkInCustomer.removeCheckInFromOrder(order);
        } catch (Exception ex) {
            LogManager.log("Failed to remove check-in from order.");
        }

        try {
            order.clearAssociatedAppointments();
        } catch (Exception ex) {
            LogManager.log("Failed to remove booking from order.");
        }
    }

    /**
     * Before switching orders, the outgoing order's pending loads are cancelled and cached sales
     * are cleared. The outgoing order is cleaned up only when it is neither held nor complete, so
     * a held order keeps its check-ins and bookings. Then the base class installs the new order
     * and the detail pane is reset.
     */
    @Override
    protected void initWithOrder(DBOrder order) {
        mMasterFragment.cancelAllPendingDataLoadingRequests(getOrder());
        DBDiscount.clearCachedSales();

        DBOrder currentOrder = getOrder();
        if (currentOrder != null && !currentOrder.isOnHold() && !currentOrder.isComplete()) {
            cleanUpRelatedOrderData(currentOrder);
        }

        super.initWithOrder(order);
        mDetailFragment.resetToInitialState();
    }

    /**
     * Adds each booking that exists, is eligible for checkout and has a product as a main line.
     * The line is priced at the booking price (0 when null) and carries the booking's employee and
     * customer. Add-ons become lines of their own. Lines are collected and added to the order
     * together after the loop. A failure in one booking is reported and the loop goes on with the
     * next.
     */
    private void processBookingData(Object bookingMobileIdsValue) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        if (!(bookingMobileIdsValue instanceof List)) {
            return;
        }

        // The value is cast without element checks, so its elements must be Long mobile ids.
        List<Long> bookingMobileIds = (List<Long>) bookingMobileIdsValue;
        if (bookingMobileIds.isEmpty()) {
            return;
        }

        List<DBBooking> bookings = new ArrayList<>();
        List<DBOrderItem> orderItems = new ArrayList<>();
        DBCustomer customer = DBCustomer.getGuestCustomer();

        for (Long mobileId : bookingMobileIds) {
            DBBooking booking = SyncableEntity.findByMobileId(DBBooking.class, mobileId);
            if (booking == null) {
                continue;
            }

            if (!booking.isEligibleForCheckOut()) {
                LogManager.log("Attempt to checkout a booking that is not eligible for check out: %s", booking);
                continue;
            }

            DBProductService productService = booking.getProductService();
            if (productService == null) {
                continue;
            }

            try {
                DBEmployee employee = booking.getEmployee();
                DBCustomer bookingCustomer = booking.getCustomer();
                DBProductService companionProduct = productService.getCompanionProduct();
                DBOrderItem mainOrderItem = order.addProductService(productService, false, false);
                mainOrderItem.price = booking.price == null ? 0 : booking.price;
                mainOrderItem.setSalesPerson(employee);
                mainOrderItem.setCustomer(bookingCustomer);
                orderItems.add(mainOrderItem);

                for (DBBookingAddon addon : booking.getAddons()) {
                    DBProductService addonService = SyncableEntity.findById(DBProductService.class, addon.productId);
                    if (addonService == null) {
                        continue;
                    }

                    DBOrderItem orderItem = order.addProductService(addonService, false, false);
                    // Add-on price is chosen in this order: the add-on's own price, then for a
                    // service the booking employee's price for that service, then the product
                    // price (0 when null). For example, a service add-on with no own price and an
                    // employee price of 25 costs 25.
                    double price = addonService.price == null ? 0 : addonService.price;
                    if (addon.price != null) {
                        orderItem.price = addon.price;
                    } else if (addonService.isService) {
                        DBEmployeeService employeeService = booking.getEmployeeService(booking.employeeId, addon.productId);
                        orderItem.price = employeeService != null ? employeeService.getPrice() : price;
                    } else {
                        orderItem.price = price;
                    }

                    orderItem.setSalesPerson(employee);
                    orderItem.setCustomer(bookingCustomer);
                    orderItems.add(orderItem);

                    addon.setOrder(order);
                    addon.setOrderItem(orderItem);
                    addon.saveWithoutRelations();
                }

                // The customer of the last processed booking that has one wins. For example,
                // booking A with customer X followed by booking B without a customer leaves X.
                // With no booking customer, the guest customer is kept.
                if (bookingCustomer != null) {
                    customer = bookingCustomer;
                }

                // Every part returned by getAllParts is tied to the order and its main line and
                // collected for setAppointmentsToCheckout.
                List<DBBooking> slaveBookings = booking.getAllParts();
                for (DBBooking slaveBooking : slaveBookings) {
                    slaveBooking.setOrder(order);
                    slaveBooking.setOrderItem(mainOrderItem);
                    slaveBooking.saveWithoutRelations();
                }
                bookings.addAll(slaveBookings);

                // A walk-in check-in for the booking is tied to the main line and marked Done. The
                // companion product is added only in this case.
                DBWalkInCustomer walkInCustomer = DBWalkInCustomer.findWithAppointment(booking);
                if (walkInCustomer != null) {
                    walkInCustomer.setOrder(order);
                    walkInCustomer.setOrderItem(mainOrderItem);
                    walkInCustomer.status = DBWalkInCustomer.CheckInStatus.Done.getStatusId();
                    walkInCustomer.markAsUpdated();
                    walkInCustomer.saveAndNotifyChanges();

                    if (companionProduct != null) {
                        onProductServiceSelected(companionProduct, employee, bookingCustomer, false, false, true);
                    }
                }
            } catch (Exception ex) {
                ICAlertDialog.reportException(ex);
            }
        }

        try {
            order.addItems(null, orderItems, false);
            order.setAppointmentsToCheckout(bookings);
            setOrderCustomer(customer, false);
        } catch (Exception ex) {
            ICAlertDialog.reportException(ex);
        }
    }

    @Override
    public int addRegisterSubPage(Class<? extends ICFragment> fragmentClass) {
        return mDetailFragment.addRegisterSubPage((Class) fragmentClass);
    }

    /**
     * Adding goes through the master fragment, then the customer's sales are loaded if needed.
     * Membership benefits are reapplied only when notify is true.
     */
    @Override
    protected DBOrderItem addProductService(DBProductService productService, boolean notify) throws Exception {
        DBOrderItem orderItem = mMasterFragment.addProductService(productService, notify);
        loadCustomerSalesIfNeeded(getOrder().getCustomer());

        if (notify) {
            applyMembershipBenefitsIfNeeded();
        }

        return orderItem;
    }

    /**
     * A disabled order cannot be held. When no reference is needed, companies with check printing
     * hold the order through the kitchen-print path. Legacy food businesses with the
     * send-to-kitchen setting do the same. Everyone else holds it directly. An order that needs a
     * reference first shows the prompt and then runs onHoldButtonPressed.
     */
    @Override
    protected void onPutHoldAllowed() {
        DBOrder order = getOrder();
        if (order != null && order.isDisabled) {
            ICAlertDialog.warning("You can't put on hold this type of ticket");
            return;
        }

        mMasterFragment.cancelAllPendingDataLoadingRequests(order);

        if (order == null || order.getItems().isEmpty() || order.isFullRefund() || !order.needsReferencePrompt()) {
            DBCompany company = DBCompany.currentCompany();
            if (company != null) {
                boolean shouldSendOnHold = company.isCheckPrintEnabled();
                if (!shouldSendOnHold && company.getBusinessType().isLegacyFoodBusiness()) {
                    shouldSendOnHold = Settings.getBool(Settings.SEND_TO_KITCHEN_ONHOLD, false);
                }

                if (shouldSendOnHold) {
                    onPrintOptionSelected(ReceiptSettings.RenderMode.KITCHEN_PRINT);
                    return;
                }
            }

            putOnHoldAndClearCurrentOrder();
        } else {
            showOrderReferencePrompt(new Runnable() {
                @Override
                public void run() {
                    onHoldButtonPressed();
                }
            });
        }
    }

    /**
     * A tax-exempt order cannot refresh tax. Otherwise tax is requested even if already
     * calculated, after full order validation, and with no follow-up callback.
     */
    @Override
    public void refreshAvalaraTaxRequested() {
        if (getOrder().isTaxExempt()) {
            ICAlertDialog.error(R.string.avalara_tax_exempt_refresh_error);
            return;
        }

        requestAvalaraTaxIfNeeded(true, false, null);
    }

    /**
     * Holds the current order first; if holding fails, nothing prints. A saved order is reloaded
     * by id so printing uses the stored copy. An unsaved order prints from the in-memory object.
     * Modes other than CHECK_PRINT print once. CHECK_PRINT prints a kitchen ticket and then the
     * check, after collecting and saving a reference when the order still needs one.
     */
    @Override
    public void onPrintOptionSelected(ReceiptSettings.RenderMode renderMode) {
        DBOrder order = getOrder();

        if (!putOnHoldAndClearCurrentOrder()) {
            return;
        }

        if (order.getId() != null) {
            order = SyncableEntity.load(DBOrder.class, order.getId());
        }

        final DBOrder currentOrder = order;
        final FragmentManager fragmentManager = getFragmentManager();
        if (currentOrder == null) {
            ICAlertDialog.error("Order could not be found.");
            return;
        }

        if (renderMode != ReceiptSettings.RenderMode.CHECK_PRINT) {
            OrderDetailsDialog.printReceiptForOrder(order, renderMode, fragmentManager);
            return;
        }

        if (!currentOrder.needsReferencePrompt()) {
            OrderDetailsDialog.printReceiptForOrder(currentOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, fragmentManager);
            OrderDetailsDialog.printReceiptForOrder(currentOrder, ReceiptSettings.RenderMode.CHECK_PRINT, fragmentManager);
            return;
        }

        showOrderReferencePrompt(new Runnable() {
            @Override
            public void run() {
                currentOrder.saveWithoutRelations();

                OrderDetailsDialog.printReceiptForOrder(currentOrder, ReceiptSettings.RenderMode.KITCHEN_PRINT, fragmentManager);
                OrderDetailsDialog.printReceiptForOrder(currentOrder, ReceiptSettings.RenderMode.CHECK_PRINT, fragmentManager);
            }
        });
    }

    @Override
    public void onShippingButtonPressed() {
        onOrderOptionSelected(SubpageType.Shipping);
    }

    /**
     * Runs only for golf-enabled companies. It voids the order's tee-sheet check-in when one is
     * stored, then marks any tee-time check-ins on its items as voided. Failures in either part
     * are only logged.
     */
    private void cancelRelatedTeeSheetForOrder(DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isGolfEnabled()) {
            return;
        }

        try {
            TeeSheetCheckIn checkInInfo = order.getCustomAttributes().teeSheetCheckinInfo;
            if (checkInInfo != null) {
                cancelTeeSheetOrder(order, R.string.tee_sheet_voiding_order);
            }
        } catch (Exception ex) {
            LogManager.log("Failed to cancel tee sheet check-in.");
        }

        List<DBOrderItem> orderItemsWithCheckIns = order.getItemsWithEztProCheckIns();
        if (!orderItemsWithCheckIns.isEmpty()) {
            EZLinksSyncManager.changeEztProCheckInStateForItems(EZLinksSyncManager.EZTeeProCheckIn.State.Voided, orderItemsWithCheckIns, new Callback() {
                @Override
                public void onError(Exception e) {
                    LogManager.log(String.format("%s: %s", LocalizationManager.getString(R.string.etn_voiding_checkin_failed), e != null ? e.getMessage() : "Unknown error"));
                }
            });
        }
    }

    /**
     * Voids the stored check-in id on the server. An id of 0 or less sends nothing. Success
     * broadcasts a tee-sheet change; failure shows a toast.
     */
    private void cancelTeeSheetOrder(DBOrder order, int messageId) {
        final int orderId = order.getCustomAttributes().teeSheetCheckinInfo.id;
        if (orderId > 0) {
            ICProgressDialog.loading(messageId);

            VoidCheckInTask.VoidCheckInRequest request = new VoidCheckInTask.VoidCheckInRequest();
            request.checkinId = orderId;
            new VoidCheckInTask(request, new VoidCheckInTask.VoidCheckInCompletionListener() {
                @Override
                public void onVoidCheckInCompleted(boolean success, String errorMessage) {
                    ICProgressDialog.dismiss();

                    if (!success) {
                        ICAlertDialog.toastError(errorMessage);
                    } else {
                        IntentBuilder.Specific.teeSheetOrderChanged().broadcast();
                    }
                }
            }).execute();
        }
    }

    /**
     * True only for a kit containing at least one product with a waiver while the order has no
     * valid customer.
     */
    private boolean isCustomerRequired(DBOrder order, DBProductService productService) {
        if (!productService.isKit || DBCustomer.isValidCustomer(order.getCustomer())) {
            return false;
        }

        List<DBProductService> kitProducts = productService.getKitProducts();
        for (DBProductService kitProduct : kitProducts) {
            if (kitProduct.waiverId != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * All product additions go through performActionOnOrder, so they happen only when the order
     * may currently be changed.
     */
    @Override
    public void onProductServiceSelected(final DBProductService productService, final DBEmployee employee, final DBCustomer customer, final boolean isPrepackage, final boolean openDetails, final boolean needsCalculateTax) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                addProductService(productService, 1, employee, customer, isPrepackage, openDetails, needsCalculateTax);
            }
        });
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean openDetails) {
        onProductServiceSelected(productService, null, null, false, openDetails, true);
    }

    private void addProductService(DBProductService productService, DBEmployee employee, DBCustomer customer, boolean isPrepackage, boolean openDetails) {
        addProductService(productService, 1, employee, customer, isPrepackage, openDetails, true);
    }

    /**
     * Adds one product after an age check and a waiver-customer check. If
     * checkAgeRestrictionForProduct returns true, it handles the product and later retries through
     * onProductServiceSelected, which passes quantity 1. Kits are split into components. Products
     * needing attributes are added and opened for editing. Matrix products open a picker. All
     * others are added directly with quantityToAdd.
     */
    private void addProductService(final DBProductService productService, final Integer quantityToAdd, final DBEmployee employee, final DBCustomer customer, final boolean isPrepackage, final boolean openDetails, final boolean needsCalculateTax) {
        final DBEmployee salesperson = employee;
        if (checkAgeRestrictionForProduct(productService, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                onProductServiceSelected(productService, employee, customer, isPrepackage, openDetails, true);
            }
        })){
            return;
        }

        final DBOrder order = getOrder();
        if (isCustomerRequired(order, productService)) {
            ICAlertDialog.warning(R.string.select_customer_for_item_requires_waiver);
            return;
        }

        if (productService.isKit) {
            List<DBProductService> kitProducts = productService.getKitProducts();
            // Kit components are added one by one with the kit's prepaid flag. Tax is calculated
            // only for the last component: for three components the flags are false, false, true.
            for (int i = 0; i < kitProducts.size(); i++) {
                DBProductService kitProduct = kitProducts.get(i);
                onProductServiceSelected(kitProduct, employee, customer, productService.isPrepaidPackage, openDetails, i == kitProducts.size() - 1);
                kitProduct.clearKitValues();
            }
            return;
        }

        DBEmployee orderSalesperson = order.getDefaultSalesperson();
        DBProductService companionProduct = productService.getCompanionProduct();

        // The order's default salesperson is used only when they hold the product or service
        // salesperson role matching the product. An explicit employee always takes precedence.
        if (orderSalesperson != null) {
            DBEmployee.EmployeeRole requiredRole = productService.isService ? DBEmployee.EmployeeRole.ServiceSalesPerson : DBEmployee.EmployeeRole.ProductSalesPerson;
            if (!orderSalesperson.hasRole(requiredRole.getBitMask())) {
                orderSalesperson = null;
            }
        }

        DBOrderItem orderItem;
        if (productService.hasRequiredAttributes()) {
            try {
                // A product with required attributes is added straight to the order, not through
                // the master fragment. Its details open so the attributes can be filled in.
                orderItem = order.addProductService(productService, needsCalculateTax);
                orderItem.setPrepaidPackage(isPrepackage);
                orderItem.setSalesPerson(employee != null ? salesperson : orderSalesperson);
                orderItem.setCustomer(customer);

                onOrderItemSelected(orderItem);

                if (companionProduct != null) {
                    onProductServiceSelected(companionProduct, employee, customer, false, openDetails, needsCalculateTax);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (productService.needsMatrixCombinationSelection()) {
            mMatrixCombinationsPopupFragment = new MatrixCombinationsPopupFragment();
            mMatrixCombinationsPopupFragment.setProductService(productService);
            mMatrixCombinationsPopupFragment.setEmployee(employee);
            mMatrixCombinationsPopupFragment.setCustomer(customer);
            mMatrixCombinationsPopupFragment.setListener(this);
            PopupFragment.show(getFragmentManager(), mMatrixCombinationsPopupFragment);
        } else {
            try {
                orderItem = addProductService(productService, needsCalculateTax);
                // One unit is added first, and the line is then topped up by quantityToAdd - 1.
                // For example, a returned quantity of 1 and quantityToAdd of 3 give 3.
                if (quantityToAdd > 1) {
                    orderItem.quantity = orderItem.quantity + quantityToAdd - 1;
                    orderItem.onItemChanged();
                    order.onOrderChanged();
                }
                orderItem.setPrepaidPackage(isPrepackage);
                orderItem.setSalesPerson(employee != null ? salesperson : orderSalesperson);
                orderItem.setCustomer(customer);
                invalidateShoppingCart();

                DBCompany company = DBCompany.currentCompany();
                boolean openDetailsBecauseOfShippingOption = false;

                // Details open automatically when the product has options, or when the caller
                // asked for them. They also open when the company's default shipping method is
                // RequireAtCheckout and a processable line uses that method.
                if (orderItem.canBeProcessed() && company != null) {
                    Shipping.Type shippingOption = company.getDefaultShippingMethod();
                    if (shippingOption == Shipping.Type.RequireAtCheckout && orderItem.getShippingOption() == shippingOption) {
                        openDetailsBecauseOfShippingOption = true;
                    }
                }

                if (productService.hasOptions() || openDetailsBecauseOfShippingOption || openDetails) {
                    onOrderItemSelected(orderItem);
                }

                if (!ICDevice.isTablet()) {
                    ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.item_was_added_to_cart, orderItem.name), Gravity.TOP);
                }

                // A companion product is added afterwards with the same employee and customer,
                // never as a prepaid item.
                if (companionProduct != null) {
                    onProductServiceSelected(companionProduct, employee, customer, false, openDetails, needsCalculateTax);
                }
            } catch (Exception ex) {
                ICAlertDialog.reportException(ex);
            }
        }
    }

    @Override
    public void onMatrixCombinationsSelected(
            final List<DBProductService.SearchItem> selectedCombinations,
            final DBEmployee employee,
            final DBCustomer customer
    ) {
        // Each chosen combination is added with its own selected quantity. The order is
        // recalculated and the cart redrawn once after all of them.
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                for (DBProductService.SearchItem combination : selectedCombinations) {
                    DBProductService productService = DBProductService.createFromSearchItem(combination);
                    addProductService(productService, combination.selectedQuantity, employee, customer, false, false, true);
                }

                getOrder().onOrderChanged();
                invalidateShoppingCart();
            }
        });
    }

    /**
     * The order's current customer is used as the package owner, and a valid one is required.
     */
    @Override
    public void onPrepaidPackageItemSelected(DBOrderPackageItem packageItem) {
        final DBCustomer customer = getOrder().getCustomer();
        if (packageItem != null && DBCustomer.isValidCustomer(customer)) {
            processOrderPackageItem(packageItem, customer);
        }
    }

    @Override
    public void onCustomerDeselected() {
        onCustomerClearButtonPressed();
    }

    /**
     * The customer's preferred provider fills only lines that have no salesperson yet.
     */
    private void assignPreferredServiceProvider(DBCustomer customer) {
        if (customer == null) {
            return;
        }

        DBEmployee serviceProvider = customer.getPreferredServiceProvider();
        if (serviceProvider == null) {
            return;
        }

        DBOrder order = getOrder();
        for (DBOrderItem orderItem : order.getItems()) {
            if (orderItem.getSalesPerson() == null) {
                orderItem.setSalesPerson(serviceProvider);
            }
        }
    }

    private void checkPrepaidPackages(DBCustomer customer, boolean showModal) {
        if (mMasterFragment != null) {
            mMasterFragment.checkPrepaidPackages(customer, showModal);
        }
    }

    private void loadCustomerSalesIfNeeded(DBCustomer customer) {
        if (mMasterFragment != null) {
            mMasterFragment.loadCustomerSalesIfNeeded(customer);
        }
    }

    private void loadCustomerMembershipsIfNeeded(DBCustomer customer) {
        if (mMasterFragment != null) {
            mMasterFragment.loadCustomerMembershipsIfNeeded(customer);
        }
    }

    /**
     * After the base class finishes, a golf order's check-in gets its final fees. For a return
     * order, the original check-in is voided once the callback runs. The new empty order starts
     * right away without waiting for those requests. A lock-out follows when the company locks out
     * after every sale.
     */
    @Override
    public void onOrderComplete(final DBOrder order) {
        super.onOrderComplete(order);

        updateTeeSheetOrderIfNeeded(order, new ActionCallback() {
            @Override
            public void execute() {
                cancelRefundedTeeSheetOrderIfNeeded(order);
            }
        });

        initWithNewOrder();

        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldLockOutAfterEverySale()) {
            lockOut();
        }
    }

    /**
     * Only return orders are handled. If the returned order had a tee-sheet check-in, it is
     * voided.
     */
    private void cancelRefundedTeeSheetOrderIfNeeded(DBOrder order) {
        if (order == null || !order.isReturn) {
            return;
        }

        DBOrder returnedOrder = order.getReturnedOrder();
        if (returnedOrder != null) {
            TeeSheetCheckIn checkInInfo = returnedOrder.getCustomAttributes().teeSheetCheckinInfo;
            if (checkInInfo != null) {
                cancelTeeSheetOrder(returnedOrder, R.string.tee_sheet_voiding_returned_order);
            }
        }
    }

    /**
     * Sends each player's final fees back to the tee sheet. For a non-golf company it returns
     * without calling callback. For an order that is incomplete or has no check-in, it calls
     * callback at once. When a request is sent, callback runs after it finishes.
     */
    private void updateTeeSheetOrderIfNeeded(final DBOrder order, final ActionCallback callback) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.isGolfEnabled()) {
            return;
        }

        if (order == null || !order.isComplete() || order.getCustomAttributes().teeSheetCheckinInfo == null) {
            if (callback != null) {
                callback.execute();
            }
            return;
        }

        final TeeSheetCheckIn checkInInfo = order.getCustomAttributes().teeSheetCheckinInfo;

        final List<DBOrderItem> items = order.getItems();
        ArrayList<UpdateCheckInTask.UpdateCheckInEntry> customerList = new ArrayList<>();

        for (final TeeSheetCustomer customer : checkInInfo.customers) {
            UpdateCheckInTask.UpdateCheckInEntry customerEntry = new UpdateCheckInTask.UpdateCheckInEntry();
            List<DBOrderItem> greenItems;
            List<DBOrderItem> cartItems;

            // Green lines are those whose SKU starts with "green_" and whose stored players
            // include this player's tee time. Cart lines are matched the same way with "cart_".
            greenItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    List<TeeSheetCustomer> teeSheetCustomers = item.getCustomAttributes().teeSheetCustomersInfo;
                    boolean result = false;

                    if (teeSheetCustomers != null && item.sku.startsWith("green_")) {
                        TeeSheetCustomer currentCustomer = ListHelper.firstOrDefault(item.getCustomAttributes().teeSheetCustomersInfo, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                            @Override
                            public Boolean getItem(TeeSheetCustomer item) {
                                return item.teeTimeId == customer.teeTimeId;
                            }
                        });
                        result = currentCustomer != null;
                    }

                    return result;
                }
            });

            cartItems = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    List<TeeSheetCustomer> teeSheetCustomers = item.getCustomAttributes().teeSheetCustomersInfo;
                    boolean result = false;

                    if (teeSheetCustomers != null && item.sku.startsWith("cart_")) {
                        TeeSheetCustomer currentCustomer = ListHelper.firstOrDefault(item.getCustomAttributes().teeSheetCustomersInfo, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                            @Override
                            public Boolean getItem(TeeSheetCustomer item) {
                                return item.teeTimeId == customer.teeTimeId;
                            }
                        });
                        result = currentCustomer != null;
                    }

                    return result;
                }
            });

            if (greenItems.size() > 0) {
                // A player's share of a line is its total divided by the line's player count,
                // summed over the player's lines. For example, a line of 120 for 4 players plus a
                // line of 20 for 2 players gives 30 + 10 = 40.
                Double newGreenFeeAmount = ListHelper.sumDouble(greenItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem item) {
                        return Money.divide(item.total, item.getCustomAttributes().teeSheetCustomersInfo.size());
                    }
                });

                customerEntry.greenFee = newGreenFeeAmount;
                // Double.equals compares exactly, and a null original fee never equals. Only a
                // changed fee sets teeTimeId. The entry still carries both computed fees.
                if (!newGreenFeeAmount.equals(customer.greenFee)) {
                    customerEntry.teeTimeId = customer.teeTimeId;
                }
            }

            if (cartItems.size() > 0) {
                Double newCartFeeAmount = ListHelper.sumDouble(cartItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem item) {
                        return Money.divide(item.total, item.getCustomAttributes().teeSheetCustomersInfo.size());
                    }
                });

                customerEntry.cartFee = newCartFeeAmount;
                if (!newCartFeeAmount.equals(customer.cartFee)) {
                    customerEntry.teeTimeId = customer.teeTimeId;
                }
            }

            // Only entries whose teeTimeId was set by a changed fee are sent. If none changed, no
            // request is made and callback is not called.
            if (customerEntry.teeTimeId > 0) {
                customerList.add(customerEntry);
            }
        }

        if (customerList.size() > 0) {
            ICProgressDialog.loading(R.string.tee_sheet_updating_order);

            UpdateCheckInTask.UpdateCheckInRequest request = new UpdateCheckInTask.UpdateCheckInRequest();
            request.customers = customerList;

            new UpdateCheckInTask(request, new UpdateCheckInTask.UpdateCheckInCompletionListener() {
                @Override
                public void onUpdateCheckInCompleted(boolean success, String errorMessage) {
                    ICProgressDialog.dismiss();
                    if (!success) {
                        ICAlertDialog.toastError(errorMessage);
                    } else {
                        IntentBuilder.Specific.teeSheetOrderChanged().broadcast();
                    }

                    if (callback != null) {
                        callback.execute();
                    }
                }
            }).execute();
        }
    }

    @Override
    public void onOrderItemSelected(final DBOrderItem orderItem) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                mDetailFragment.showDetailsForOrderItem(orderItem);
            }
        });
    }

    /**
     * A line not yet in the order, compared with contains, is added. Then the customer's sales and
     * membership benefits are applied. An existing line only triggers a recalculation.
     */
    @Override
    public void onOrderItemAttributesChanged(DBOrderItem orderItem) {
        DBOrder order = getOrder();
        DBCustomer orderCustomer = order.getCustomer();

        if (!order.getItems().contains(orderItem)) {
            try {
                order.addItem(orderItem);
                loadCustomerSalesIfNeeded(orderCustomer);
                applyMembershipBenefitsIfNeeded();
            } catch (Exception ex) {
                ICAlertDialog.reportException(ex);
                return;
            }
        } else {
            order.onOrderChanged();
        }

        LogManager.log("Item changed: %s", orderItem);
        invalidateShoppingCart();
    }

    /**
     * A line with tee-time check-ins is removed only after those check-ins are marked removed on
     * the server. On failure it stays in the cart and an error is shown.
     */
    @Override
    public void onOrderItemDeleteRequest(final DBOrderItem orderItem) {
        if (!orderItem.hasEztProCheckIns()) {
            removeItem(orderItem);
            return;
        }

        ICProgressDialog.loading(R.string.etn_removing_checkin);
        List<DBOrderItem> orderItems = Collections.singletonList(orderItem);
        EZLinksSyncManager.changeEztProCheckInStateForItems(EZLinksSyncManager.EZTeeProCheckIn.State.Removed, orderItems, new Callback() {
            @Override
            public void onSuccess(Object result) {
                ICProgressDialog.dismiss();
                removeItem(orderItem);
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();

                ICAlertDialog.error(String.format("%s: %s", LocalizationManager.getString(R.string.etn_removing_checkin_failed), e != null ? e.getMessage() : "Unknown error"));
            }
        });
    }

    /**
     * On phones the detail pane closes after a removal only while items remain. With an empty cart
     * it stays open.
     */
    private void removeItem(final DBOrderItem orderItem) {
        performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                DBOrder order = getOrder();
                order.removeItem(orderItem);

                mDetailFragment.resetToInitialState();
                invalidateShoppingCart();

                if (!ICDevice.isTablet()) {
                    if (!order.getItems().isEmpty()) {
                        hideDetailFragment();
                    }
                }
            }
        });
    }

    /**
     * performActionOnOrder reports whether the change was allowed. If it was not, the downloaded
     * sales are only logged.
     */
    @Override
    public void onCustomerSalesDownloaded() {
        boolean success = performActionOnOrder(new Runnable() {
            @Override
            public void run() {
                getOrder().onOrderChanged();
                invalidateShoppingCart();
            }
        });

        if (!success) {
            LogManager.log("Customer sales downloaded but no changes to order are allowed! Response is ignored!");
        }
    }

    @Override
    public void onCustomerMembershipsDownloaded() {
        applyMembershipBenefitsIfNeeded();
    }

    /**
     * Marks the order as member-price eligible according to the customer's active membership. It
     * then adds and applies the discount codes of all active memberships; an empty set passes an
     * empty list.
     */
    private void applyMembershipBenefitsIfNeeded() {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (customer == null) {
            return;
        }

        Set<String> membershipDiscountCodes = getMembershipDiscountCodes(customer);
        order.setIsMemberPriceEligible(customer.hasActiveMembership());
        order.addAndApplyDiscounts(new ArrayList<>(membershipDiscountCodes), false);
        invalidateShoppingCart();
    }

    /**
     * Removes the discounts that come from the customer's active memberships and reapplies the
     * rest. For example, applied discounts A, B and M, where M is a membership discount, are
     * reapplied as A and B. It does nothing for a customer who is not a valid synced customer, or
     * who has no membership codes.
     */
    private void removeCustomerMembershipBenefits(DBOrder order, DBCustomer customer) {
        if (order == null || !DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }
        Set<String> membershipDiscountCodes = getMembershipDiscountCodes(customer);
        if (membershipDiscountCodes.isEmpty()) {
            return;
        }
        List<DBDiscount> appliedDiscounts = order.getAppliedDiscounts();
        for (String discountCode : membershipDiscountCodes) {
            final DBDiscount discount = DBDiscount.findByCouponCode(discountCode);
            if (discount == null) {
                continue;
            }
            List<DBDiscount> discountsToRemove =  ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount orderDiscount) {
                    return Objects.equals(orderDiscount.id, discount.id);
                }
            });
            if (discountsToRemove.isEmpty()) {
                continue;
            }
            appliedDiscounts.removeAll(discountsToRemove);
        }
        order.applyDiscounts(appliedDiscounts);
        invalidateShoppingCart();
    }

    /**
     * Collects the service and product discount codes of every active membership, skipping empty
     * ones. The set keeps one entry when both codes are the same string.
     */
    private Set<String> getMembershipDiscountCodes(DBCustomer customer) {
        Set<String> discountCodes = new HashSet<>();
        List<DBMembershipInfo> memberships = DBMembershipInfo.getActiveForCustomer(customer, DBMembershipInfo.ProductType.Membership);

        for (DBMembershipInfo membership : memberships) {
            if (!TextUtils.isEmpty(membership.serviceDiscountCode)) {
                discountCodes.add(membership.serviceDiscountCode);
            }

            if (!TextUtils.isEmpty(membership.productDiscountCode)) {
                discountCodes.add(membership.productDiscountCode);
            }
        }

        return discountCodes;
    }

    /**
     * PreviewReceipt opens a receipt preview dialog on the activity's fragment manager. PrintCheck
     * goes through the hold-and-print path. SplitCheck runs the full checkout validation before
     * the split bill opens.
     */
    private void showReceiptPreview(SubpageType subpageType) {
        DBOrder order = getOrder();

        if (subpageType == SubpageType.PreviewReceipt) {
            OrderDetailsDialog dialog = new OrderDetailsDialog();
            dialog.setOrder(order);
            dialog.setReceiptSettings(new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PREVIEW));
            dialog.show(getActivity().getFragmentManager(), "orderDetailsPreviewReceipt");
        } else if (subpageType == SubpageType.PrintCheck) {
            onPrintOptionSelected(ReceiptSettings.RenderMode.CHECK_PRINT);
        } else if (subpageType == SubpageType.SplitCheck) {
            validateOrderAndRunIfValid(new Runnable() {
                @Override
                public void run() {
                    showSplitBill();
                }
            });
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        selectItemForCustomer(orderItem, customer);
    }

    @Override
    public void onSubPageSelected(RegisterSubPageFragment subpageFragment) {
        if (!ICDevice.isTablet()) {
            showDetailFragment();
        }
    }

    @Override
    public void onSubPageClosed() {
        if (!ICDevice.isTablet()) {
            hideDetailFragment();
        }
    }

    /**
     * Returns null when there is no order, no company, or no base list. Tips are offered only when
     * enabled, check printing is off, the order is not locked, and no payment already has a tip.
     * With items in the cart, check-print companies get PrintCheck and SplitCheck; others get
     * PreviewReceipt.
     */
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

        List<SubpageType> orderOptions = super.createOrderOptions();
        if (orderOptions == null) {
            return null;
        }

        if (order.isInstallmentsAllowed()) {
            orderOptions.add(SubpageType.Installments);
        }

        boolean isOrderLocked = isOrderLocked();
        if (company.tipsEnabled && !company.isCheckPrintEnabled() && !isOrderLocked && order.getPaymentsWithTips().isEmpty()) {
            orderOptions.add(SubpageType.Tips);
        }

        if (!order.getItems().isEmpty()) {
            if (company.isCheckPrintEnabled()) {
                orderOptions.add(SubpageType.PrintCheck);
                orderOptions.add(SubpageType.SplitCheck);
            } else {
                orderOptions.add(SubpageType.PreviewReceipt);
            }
        }

        if (company.getGiftCardProvider() == DBCompany.GiftCardProvider.Valutec) {
            orderOptions.add(SubpageType.Valutec);
        }

        if (DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_TO_SEARCH_INVENTORY_ACROSS_ALL_LOCATION)) {
            orderOptions.add(SubpageType.SearchInventory);
        }

        if (!isOrderLocked) {
            orderOptions.add(SubpageType.ProductEdit);
        }

        return orderOptions;
    }

    /**
     * The base class handles an option first. For the three receipt options, tax is fetched if
     * needed, with full validation, before the preview runs, so a failed validation shows nothing.
     * Any option that has a subpage class also opens it. Every option ends with a return of true.
     */
    @Override
    protected boolean onOrderOptionSelected(SubpageType optionType) {
        if (super.onOrderOptionSelected(optionType)) {
            return true;
        }

        final SubpageType type = optionType;
        if (optionType == SubpageType.PreviewReceipt ||
                optionType == SubpageType.PrintCheck ||
                optionType == SubpageType.SplitCheck) {
            requestAvalaraTaxIfNeeded(false, false, new Callback() {
                @Override
                public void onSuccess(Object result) {
                    showReceiptPreview(type);
                }
            });
        }

        if (optionType == SubpageType.ProductEdit) {
            showProductAddEditDialog();
        }

        if (optionType.subpageClass != null) {
            onOrderSubPageSelected(optionType.subpageClass);
        }

        return true;
    }

    /**
     * Adding products needs the current user's permission, or a manager's pin code. Only then does
     * the product add/edit web view open, tagged with its type name.
     */
    private void showProductAddEditDialog() {
        PincodeDialog.runActionWithPermission(
            DBEmployee.getCurrentUser(),
            DBAccessPermissionRules.ADD_PRODUCTS_AT_REGISTER,
            R.string.enter_managers_pincode_to_add_products,
            Integer.valueOf(R.string.user_has_no_permissions_to_add_products),
            new Callback<DBEmployee>() {
                @Override
                public void onSuccess(DBEmployee manager) {
                    InfoWebViewDialog.Type webViewType = InfoWebViewDialog.Type.ProductAddEdit;
                    new InfoWebViewDialog().setType(webViewType).show(getFragmentManager(), webViewType.name());
                }
            },
            getFragmentManager()
        );
    }

    @Override
    protected void showInventoryPopup() {
        InventoryPopupFragment.show(getFragmentManager(), getOrder(), this);
    }

    /**
     * The detail pane is told it appeared only when this fragment already has a view.
     */
    @Override
    public void onActivated() {
        super.onActivated();

        if (getView() != null) {
            mDetailFragment.didAppear();
        }
    }
}
