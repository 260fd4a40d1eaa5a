package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ValidateDiscountsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DiscountPopupFragment extends PopupFragment implements DiscountsFragment.EventListener {

    private final NavigationFragment mDiscountNavigation = new NavigationFragment();
    private final DiscountsFragment mDiscountsFragment = new DiscountsFragment();

    private EventListener mListener;
    private DBOrderItem mOrderItem;

    private static ValidateDiscountsTask sValidateDiscountsTask;

    private String mTitle = LocalizationManager.getString(R.string.select_discount);

    /**
     * Method to create the New instance of the Discounts dialog.
     * @param fragmentManager the {@link FragmentManager} used to show the dialog
     * @param selectedDiscounts the initial {@link List < DBDiscount >} of the discounts, for example already added to the order or order item, which should be marked as selected
     * @param order the current {@link DBOrder} used
     * @param orderItem the current {@link DBOrderItem} used, if any
     * @param title the optional Title, used for the dialog, if null - will use the default value
     * @param discountLevel the level of the discount, which will be displayed and ready to add - to the order, or to the item
     * @param filterText optional filter, used to configure default/initial setup of filter criteria for the discounts list
     * @param eventListener the Event Listener, which will provide callbacks for the discounts dialog actions
     */
    public static void show(FragmentManager fragmentManager, List<DBDiscount> selectedDiscounts, DBOrder order,
                            DBOrderItem orderItem, String title, DBOrderDiscount.AssignmentType discountLevel, String filterText, EventListener eventListener) {

        DiscountPopupFragment discountPopupFragment = new DiscountPopupFragment();
        discountPopupFragment.setOrder(order);
        discountPopupFragment.setOrderItem(orderItem);
        // Selected discounts are set after the order and item, which they may depend on.
        discountPopupFragment.setSelectedDiscounts(selectedDiscounts);
        discountPopupFragment.setListener(eventListener);
        discountPopupFragment.setDiscountLevel(discountLevel);
        discountPopupFragment.setInitialDiscountsFilter(filterText);

        if (title != null) {
            discountPopupFragment.setTitle(title);
        }

        // The localized "select discount" string is also used as the fragment tag.
        discountPopupFragment.show(fragmentManager, LocalizationManager.getString(R.string.select_discount));
    }

    /**
     * Disables the discount selection in the {@link DiscountsFragment}
     */
    public void disableDiscountSelection() {
        mDiscountsFragment.setDisableDiscountSelection(true);
    }

    /**
     * Overrides default 0.95 width percentage
     * @return float width percent
     */
    @Override
    protected float getDisplayWidthPercent()
    {
        // Self-ordering mode uses a narrower popup (60% of the display width) than the default
        // 95%.
        return Settings.getBool(Settings.SELF_ORDERING_ACTIVE) ? 0.6f : 0.95f;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // With selection disabled, size the window to a fraction of the display width
        // else use default size/dimensions
        if (mDiscountsFragment.isDiscountSelectionDisabled()) {
            Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Only the width is fixed; the height wraps the content.
            window.setLayout((int) (size.x * getDisplayWidthPercent()), WindowManager.LayoutParams.WRAP_CONTENT);
            return true;
        }

        return super.setSpecificSize(window);
    }

    /**
     * Method to apply the level of the applied discounts
     * @param discountLevel the {@link DBOrderDiscount.AssignmentType} of the discount, which will be applied - by order, by item
     */
    private void setDiscountLevel(DBOrderDiscount.AssignmentType discountLevel) {
        mDiscountsFragment.setDiscountLevel(discountLevel);
    }

    /**
     * Setup the initial filtering criteria for the Discounts list
     * @param filter {@link String} filtering criteria
     */
    public void setInitialDiscountsFilter(String filter) {
        mDiscountsFragment.setInitialDiscountsFilter(filter);
    }

    /**
     * Setup the initial {@link List < DBDiscount >} selected discounts, passed to the {@link DiscountsFragment}
     * @param discounts {@link List < DBDiscount >} of the selected discounts, for example applied to the current item or order currently
     */
    public void setSelectedDiscounts(List<DBDiscount> discounts) {
        mDiscountsFragment.setSelectedDiscounts(discounts);
        // Notifies the listener that the selection changed. In show() this runs before
        // setListener, so nothing is delivered there.
        onDiscountsChanged(false);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Sets the current Order
     * @param order the current {@link DBOrder} used
     */
    public void setOrder(DBOrder order) {
        mDiscountsFragment.setOrder(order);

        // Setting the order clears the item, so the item must be set after the order, as show()
        // does.
        setOrderItem(null);
    }

    /**
     * Sets the current order Item
     * @param orderItem the current {@link DBOrderItem} used
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mDiscountsFragment.setOrderItem(orderItem);
        mOrderItem = orderItem;
    }

    /**
     * Obtain the current {@link DBOrderItem}
     * @return instance of {@link DBOrderItem} provided earlier
     */
    public DBOrderItem getOrderItem() {
        return mOrderItem;
    }

    /**
     * Setup/update current Title of the Discounts dialog
     * @param title new title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton saveButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        saveButton.setText(R.string.save);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDiscountsFragment == null) return;
                DBOrder order = mDiscountsFragment.getOrder();
                if (order == null) return;
                DBCustomer customer = order.getCustomer();
                DBOrderItem orderItem = getOrderItem();
                boolean isOrderLevel = mDiscountsFragment.getDiscountLevel() == DBOrderDiscount.AssignmentType.AssignedToOrder;
                // Item-level saving needs an item; without one the save does nothing.
                if (!isOrderLevel && orderItem == null) return;

                final List<DBDiscount> selectedDiscounts = mDiscountsFragment.getDiscounts();
                final Map<DBOrderItem, List<DBDiscount>> itemsDiscount = mDiscountsFragment.getOrderItemsDiscounts();
                // At item level, the map is replaced by a single entry for this item holding the
                // selected discounts. Other items' discounts are then not validated here.
                if (!isOrderLevel) {
                    itemsDiscount.clear();
                    itemsDiscount.put(orderItem, selectedDiscounts);
                }
                // At item level, the order's already applied discounts are passed as order
                // discounts, so the extra-settings and schedule checks see the whole order.
                List<DBDiscount> orderDiscounts = isOrderLevel ? selectedDiscounts : order.getAppliedDiscounts();

                validateDiscounts(order, customer, DBEmployee.getCurrentUser(), orderDiscounts, itemsDiscount, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (getListener() != null) {
                            getListener().onDiscountsSelected(selectedDiscounts, itemsDiscount);
                        }

                        dismiss();
                    }

                    @Override
                    public void onError(Exception exception) {
                        // A null exception falls back to the generic validation message.
                        ICAlertDialog.error(exception == null ? LocalizationManager.getString(R.string.discount_validation_error) : exception.getMessage());
                    }
                });
            }
        });

        mDiscountsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mDiscountsFragment.getNavigationItem().setTitle(mTitle);
        mDiscountsFragment.getNavigationItem().setLeftButton(cancelButton);
        mDiscountsFragment.getNavigationItem().setRightButton(saveButton);

        mDiscountsFragment.setListener(this);
        // Pushed without animation, so the list is shown at once when the popup opens.
        mDiscountNavigation.pushFragmentAnimated(mDiscountsFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.container, mDiscountNavigation).commit();

        return view;
    }

    @Override
    public void onDetach() {
        // Stops any running validation and dismisses its progress dialog, so a late result does
        // not reach a detached popup.
        stopDiscountsValidationTask();
        super.onDetach();
    }

    @Override
    public void onDiscountsChanged(boolean isValid) {
        if (getListener() != null) {
            getListener().onDiscountsChanged(isValid);
        }
    }

    @Override
    public void applyDiscount(DBDiscount discount) {
        if (getListener() != null) {
            // Applying a single discount reports it directly with no item map and skips
            // validation, then closes the popup.
            getListener().onDiscountsSelected(Collections.singletonList(discount), null);
        }

        dismiss();
    }

    /**
     * Validate the Order {@link DBOrder} and Customer {@link DBCustomer} for the applied Discounts {@link List<DBDiscount>}
     * @param order the current {@link DBOrder} used
     * @param customer the applied {@link DBCustomer} from the order or current applied one
     * @param employee the current {@link DBEmployee} of the application
     * @param selectedOrderDiscounts {@link List < DBDiscount >} of the discounts applied on the Order level
     * @param selectedItemsDiscounts {@link Map<DBOrderItem, List<DBDiscount>>} with the item discounts, applied there
     * @param callback the callback, to indicate if validation had succeeded or not
     */
    public static void validateDiscounts(final DBOrder order, final DBCustomer customer, final DBEmployee employee,
                                         final List<DBDiscount> selectedOrderDiscounts, Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts,
                                         final Callback<Void> callback) {
        String extraSettingsValidationError = validateExtraSettings(order, customer, selectedOrderDiscounts, selectedItemsDiscounts);
        // An empty or null result from the extra-settings check means it passed; any other text is
        // the error message.
        if (TextUtils.isEmpty(extraSettingsValidationError)) {
            final List<DBDiscount> discountsForCheckingLimitations = new ArrayList<>();
            final List<DBDiscount> validOnlyOnScheduleDiscounts = new ArrayList<>();
            if (selectedItemsDiscounts != null) {
                Set<DBDiscount> validDiscountsItemsGroup = new HashSet<>();
                for (Map.Entry<DBOrderItem, List<DBDiscount>> entry : selectedItemsDiscounts.entrySet()) {
                    DBOrderItem orderItem = entry.getKey();
                    List<DBDiscount> discounts = entry.getValue();
                    for (DBDiscount discount : discounts) {
                        if (discount.requireSpecialPermission) {
                            discountsForCheckingLimitations.add(discount);
                        }

                        boolean isApplicable = orderItem.isDiscountApplicable(discount);
                        // A null from filterBySchedule means the discount is outside its schedule.
                        // Such discounts are collected and reported as out of schedule.
                        boolean isValidOnlyOnSchedule = DBDiscount.filterBySchedule(discount) != null;

                        // validDiscountsItemsGroup collects discounts that are not applicable to
                        // their item. It is a set, so a discount that fails on several items is
                        // named once.
                        if (!isApplicable) {
                            validDiscountsItemsGroup.add(discount);
                        }

                        if (!isValidOnlyOnSchedule) {
                            validOnlyOnScheduleDiscounts.add(discount);
                        }
                    }
                }
                // Item applicability is reported before the schedule and permission checks, and
                // stops validation.
                if (!validDiscountsItemsGroup.isEmpty()) {
                    String errorMessage = LocalizationManager.getString(R.string.discount_not_applicable, getDiscountsNames(Lists.newArrayList(validDiscountsItemsGroup), true));
                    callback.onError(new Exception(errorMessage));
                    return;
                }
            }
            if (selectedOrderDiscounts != null) {
                for (DBDiscount discount : selectedOrderDiscounts) {
                    if (discount.requireSpecialPermission) {
                        discountsForCheckingLimitations.add(discount);
                    }
                    boolean isValidOnlyOnSchedule = DBDiscount.filterBySchedule(discount) != null;
                    if (!isValidOnlyOnSchedule) {
                        validOnlyOnScheduleDiscounts.add(discount);
                    }
                }
            }

            if (!validOnlyOnScheduleDiscounts.isEmpty()) {
                String errorMessage = LocalizationManager.getString(R.string.discount_out_of_schedule, getDiscountsNames(validOnlyOnScheduleDiscounts, false));
                callback.onError(new Exception(errorMessage));
                return;
            }

            // Permissions are checked before limitations. On success, the employee who passed (the
            // current user or a manager entered by pincode) is recorded on every discount that
            // needs special permission.
            checkEmployeePermissionsForDiscount(employee, !discountsForCheckingLimitations.isEmpty(), new Callback<DBEmployee>() {
                @Override
                public void onSuccess(DBEmployee result) {
                    for (DBDiscount discount : discountsForCheckingLimitations) {
                        discount.setManagerEmployeeId(result);
                    }

                    checkLimitationsForDiscount(order, customer, selectedOrderDiscounts, selectedItemsDiscounts, callback);
                }

                @Override
                public void onError(Exception exception) {
                    callback.onError(exception);
                }
            });
        } else {
            callback.onError(new Exception(extraSettingsValidationError));
        }
    }

    /**
     * Validate the Order {@link DBOrder} and Customer {@link DBCustomer} for the applied Discounts {@link List<DBDiscount>} and {@link Map<DBOrderItem, List<DBDiscount>>}
     * {@link DBOrder#validateDiscountsExtraSettings(DBCustomer, List)}
     * @param order the current {@link DBOrder} used
     * @param customer the applied {@link DBCustomer} from the order or current applied one
     * @param selectedOrderDiscounts {@link List < DBDiscount >} of the discounts applied on the Order level
     * @param selectedItemsDiscounts {@link Map<DBOrderItem, List<DBDiscount>>} with the item discounts, applied there
     * @return {@link String} result of the validation of all discounts
     */
    private static String validateExtraSettings(DBOrder order, DBCustomer customer,
                                        List<DBDiscount> selectedOrderDiscounts,
                                        Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts) {
        List<DBDiscount> selectedDiscounts = new ArrayList<>();
        if (selectedOrderDiscounts != null) {
            selectedDiscounts.addAll(selectedOrderDiscounts);
        }
        if (selectedItemsDiscounts != null) {
            for (List<DBDiscount> discounts : selectedItemsDiscounts.values()) {
                selectedDiscounts.addAll(discounts);
            }
        }

        return order.validateDiscountsExtraSettings(customer, selectedDiscounts);
    }

    /**
     * Create a combined {@link String} of the discount names, separated by a comma and a new line
     * @param discounts {@link List < DBDiscount >} of the full discounts
     * @param displayDiscountName {@code true} if the non-empty {@link DBDiscount#getName()} will be used as String representation of the Discount
     * @return combined {@link String} of all Discounts Names
     */
    private static String getDiscountsNames(List<DBDiscount> discounts, final boolean displayDiscountName) {
        return ListHelper.join(discounts, ",\n", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount item) {
                String name = item.getName();
                // The name is used only when requested and non-empty; otherwise the discount's
                // toString() is shown.
                return (displayDiscountName && !TextUtils.isEmpty(name))
                        ? name
                        : item.toString();
            }
        });
    }

    /**
     * Verify if the Employee, or a manager entered by pincode, has the permissions required to apply the Discounts
     * @param employee the current {@link DBEmployee} of the application
     * @param requireSpecialPermission {@code true} if there are Discounts, which require special permissions
     * @param callback the callback, receiving the employee with the required permissions
     */
    private static void checkEmployeePermissionsForDiscount(DBEmployee employee, boolean requireSpecialPermission, Callback<DBEmployee> callback) {
        if (employee == null) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.pincode_verification_failed_invalid_employee)));
            return;
        }

        // The base permission is always required. The second permission is required as well only
        // when some selected discount needs special permission.
        boolean hasRequiredPermission = employee.hasPermission(DBAccessPermissionRules.ACCESS_DISCOUNT_AT_REGISTER);
        if (requireSpecialPermission) {
            hasRequiredPermission &= employee.hasPermission(DBAccessPermissionRules.APPLY_SPECIAL_DISCOUNT);
        }
        if (hasRequiredPermission) {
            callback.onSuccess(employee);
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        // With pincode disabled the user cannot escalate to a manager, so this ends in an error.
        // When there is no current company, the pincode dialog is still shown.
        if (company != null && !company.enablePinCode) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.user_has_no_permissions_for_discount_change)));
            return;
        }

        final PincodeDialog pinCodeDialog = new PincodeDialog();
        pinCodeDialog.show(LocalizationManager.getString(R.string.enter_managers_pincode_to_change_discount), new PincodeDialog.PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(String pincode, DBEmployee employee) {
                // The pincode is reset after every attempt. An unknown employee, or one without
                // the required permissions, leaves the dialog open for another try.
                pinCodeDialog.resetPincode();
                if (employee == null) return;

                boolean hasRequiredPermission = employee.hasPermission(DBAccessPermissionRules.ACCESS_DISCOUNT_AT_REGISTER);
                if (requireSpecialPermission) {
                    hasRequiredPermission &= employee.hasPermission(DBAccessPermissionRules.APPLY_SPECIAL_DISCOUNT);
                }
                if (hasRequiredPermission) {
                    // The callback is detached before dismissing, because onDialogClosed reports a
                    // permission-denied error.
                    pinCodeDialog.setPincodeDialogResponseCallback(null);
                    pinCodeDialog.dismiss();
                    callback.onSuccess(employee);
                }
            }

            @Override
            public void onDialogClosed() {
                callback.onError(new Exception("Unable to apply discount(s), permission denied."));
            }
        });
    }

    /**
     * Verify that the limited Discounts do not exceed their limitation rules
     * @param order the current {@link DBOrder} used
     * @param customer the applied {@link DBCustomer} from the order or current applied one
     * @param selectedOrderDiscounts {@link List < DBDiscount >} of the discounts applied on the Order level
     * @param selectedItemsDiscounts {@link Map<DBOrderItem, List<DBDiscount>>} with the item discounts, applied there
     * @param callback the callback, to indicate if there are no discounts limitations, exceeding specified rules
     * @see DBDiscount#getLimitationType()
     */
    private static void checkLimitationsForDiscount(DBOrder order, DBCustomer customer, List<DBDiscount> selectedOrderDiscounts, Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts, Callback<Void> callback) {
        List<DBDiscount> allDiscounts = new ArrayList<>();
        if (selectedOrderDiscounts != null) {
            for (DBDiscount discount : selectedOrderDiscounts) {
                // Unlimited discounts need no limitation check and are left out.
                if (discount.getLimitationType() != DBDiscount.LimitationType.Unlimited) {
                    allDiscounts.add(discount);
                }
            }
        }

        if (selectedItemsDiscounts != null) {
            for (Map.Entry<DBOrderItem, List<DBDiscount>> entry : selectedItemsDiscounts.entrySet()) {
                List<DBDiscount> discounts = entry.getValue();
                allDiscounts.addAll(ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        return item.getLimitationType() != DBDiscount.LimitationType.Unlimited;
                    }
                }));
            }
        }
        // With no limited discounts there is nothing to count, so neither a customer nor a remote
        // check is needed.
        if (allDiscounts.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        // Limited discounts can only be checked against a customer, so a missing customer is an
        // error.
        if (customer == null) {
            String errorMessage = LocalizationManager.getString(R.string.discount_validation_no_customer_error);
            callback.onError(new Exception(errorMessage));
            return;
        }

        final List<DBDiscount> nTimesPerCustomerDiscounts = new ArrayList<>();
        final List<DBDiscount> nTimesPerOrderDiscounts = new ArrayList<>();

        for (DBDiscount discount : allDiscounts) {
            DBDiscount.LimitationType limitationType = discount.getLimitationType();
            switch (limitationType) {
                case NTimesPerCustomer:
                    nTimesPerCustomerDiscounts.add(discount);
                    break;
                case NTimesPerOrder:
                    nTimesPerOrderDiscounts.add(discount);
                    break;
            }
        }
        // A guest cannot be tracked across orders, so per-customer limited discounts are refused.
        // Each name is listed once.
        if (nTimesPerCustomerDiscounts.size() != 0 && customer.isGuest) {
            String axtDiscountNames = getDiscountsNames(ListHelper.distinct(nTimesPerCustomerDiscounts), true);
            String errorMessage = LocalizationManager.getString(R.string.discount_validation_guest_error, axtDiscountNames);
            callback.onError(new Exception(errorMessage));
            return;
        }

        List<DBOrderDiscount> existingOrderDiscounts = order.getActiveOrderDiscounts();
        SparseIntArray discountsLimitationCount = new SparseIntArray();

        Map<Integer, List<DBDiscount>> discountsGrouped = ListHelper.groupBy(allDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount item) {
                return item.id;
            }
        });

        for (Map.Entry<Integer, List<DBDiscount>> entry : discountsGrouped.entrySet()) {
            // All entries in a group share one id, so the first one stands for the discount's type
            // and limitation.
            final DBDiscount discount = entry.getValue().get(0);

            List<DBOrderDiscount> discountsForCheck = new ArrayList<>();
            // Existing order discounts are counted only when no order-level list was passed;
            // otherwise the passed list stands in for the order's current discounts.
            if (selectedOrderDiscounts == null) {
                for (final DBOrderDiscount orderDiscount : existingOrderDiscounts) {
                    if (!Objects.equals(orderDiscount.discountMobileId, discount.mobileId)) {
                        continue;
                    }

                    // Item-assigned rows for items that appear in the selection map are skipped,
                    // because that item's list in the map replaces them and is already counted.
                    if ((orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToItem) && selectedItemsDiscounts != null
                            && ListHelper.contains(selectedItemsDiscounts.keySet(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderItem item) {
                                    return Objects.equals(orderDiscount.orderItemMobileId, item.mobileId);
                                }
                            })) {
                        continue;
                    }

                    // Order-assigned rows are skipped when the check list already holds an
                    // order-assigned row with a different orderItemMobileId.
                    if (orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder && ListHelper.contains(discountsForCheck, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderDiscount item) {
                            return item.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder && !Objects.equals(item.orderItemMobileId, orderDiscount.orderItemMobileId);
                        }
                    })) {
                        continue;
                    }

                    discountsForCheck.add(orderDiscount);
                }
            }

            List<DBDiscount> newDiscounts = discountsGrouped.get(discount.id);
            // The count is the number of times this discount id appears in the new selection plus
            // the existing order discounts kept for it. For example, 2 selected copies plus 1
            // existing row give 3, which fails a limitation of 2.
            int discountLimitCount = (newDiscounts != null ? newDiscounts.size() : 0) + discountsForCheck.size();
            discountsLimitationCount.put(discount.id, discountLimitCount);
            if (discountLimitCount > discount.discountLimitation) {
                String discountName = discount.getName();
                String errorMessage = String.format(LocalizationManager.getString(R.string.discount_validation_limitation_error_details), discountName);
                callback.onError(new Exception(errorMessage));
                return;
            }
        }

        // When every limited discount is per-customer and the customer has no id yet, nothing can
        // be checked remotely, so validation succeeds without starting the task.
        if (nTimesPerCustomerDiscounts.size() == allDiscounts.size() && customer.id == null) {
            callback.onSuccess(null);
            return;
        }

        // Per-order limits are fully checked by the local count above, so no remote validation is
        // needed when all limited discounts are of that type.
        if (nTimesPerOrderDiscounts.size() == allDiscounts.size()) {
            callback.onSuccess(null);
            return;
        }

        HashMap<DBDiscount, Integer> discountToValidate = new HashMap<>();
        for (Map.Entry<Integer, List<DBDiscount>> entry : discountsGrouped.entrySet()) {
            final DBDiscount discount = entry.getValue().get(0);
            // Only discounts whose limit depends on the customer's history go to the remote task:
            // per-order limits and per-customer limits for a customer without an id are skipped.
            // Each is sent with the local count computed above.
            if (discount.getLimitationType() != DBDiscount.LimitationType.NTimesPerOrder
                    && !(discount.getLimitationType() == DBDiscount.LimitationType.NTimesPerCustomer
                    && customer.id == null)) {
                discountToValidate.put(discount, discountsLimitationCount.get(discount.id));
            }
        }

        // The task is held in a static field, so starting a new validation first stops any running
        // one and its progress dialog. Only one validation runs at a time across all instances.
        stopDiscountsValidationTask();
        sValidateDiscountsTask = new ValidateDiscountsTask(discountToValidate, customer, new ValidateDiscountsTask.ValidateDiscountsCompletionListener() {
            @Override
            public void onValidateDiscountCompleted(boolean succeeded, String errorMessage) {
                // Clears the static task and dismisses the progress dialog before reporting the
                // result.
                stopDiscountsValidationTask();
                if (succeeded) {
                    callback.onSuccess(null);
                } else {
                    callback.onError(new Exception(errorMessage));
                }
            }
        });
        ICProgressDialog.loading(R.string.discount_validation_loading);
        sValidateDiscountsTask.execute();
    }

    /**
     * Dismisses the progress dialog and stops the current {@link #sValidateDiscountsTask}, if any
     */
    public static void stopDiscountsValidationTask() {
        ICProgressDialog.dismiss();
        if (sValidateDiscountsTask != null) {
            sValidateDiscountsTask.stop();
            sValidateDiscountsTask = null;
        }
    }

    public interface EventListener {
        void onDiscountsSelected(List<DBDiscount> discounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscounts);

        void onDiscountsChanged(boolean isValid);
    }
}
