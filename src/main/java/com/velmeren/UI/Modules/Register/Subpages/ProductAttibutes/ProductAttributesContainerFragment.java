/*
 * Hosts the product attributes editor for an order item inside a navigation stack and turns its
 * save, delete and search events into listener calls. Saving first validates the form, then runs a
 * gift-card or membership check when the product needs one. Next come three chained permission
 * checks: refund, salesperson change and tax category change. Only when all three succeed does it
 * apply tax category, discount and salesperson to the item, notify the listener and close. If the
 * item has a customer and a stylist, the open walk-in record for that customer on this order is
 * then reassigned to the stylist.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.BaseAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;

public class ProductAttributesContainerFragment extends BaseAttributesContainerFragment implements ProductAttributesFragment.EventListener {
    /**
     * getListener casts to this interface, so the attached listener must implement it or a
     * ClassCastException follows.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onOrderItemAttributesChanged(DBOrderItem orderItem);
        void onOrderItemDeleteRequest(DBOrderItem orderItem);
        void onSearchProductInOtherLocations(String searchString);
        void onOrderItemApplySalesPersonToAllItems(DBEmployee employee, boolean isForAll);
        void onOrderItemApplyTaxCategoryToAllItems(DBTaxCategory taxCategory, boolean isForAll);
    }

    /**
     * One editor instance lives for the container's lifetime. It is the instance pushed in
     * onCreateView and queried by every save step.
     */
    final ProductAttributesFragment mAttributesFragment = new ProductAttributesFragment();

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    protected BaseAttributesFragment getAttributesFragment() {
        return mAttributesFragment;
    }

    @Override
    protected View.OnClickListener getOnCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only sends the close event. formToModel is never called, so form edits
                // are not copied into the item.
                notifyListenerOnCloseEvent();
            }
        };
    }

    @Override
    protected View.OnClickListener getOnDoneListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProductAttributesContainerFragment.this.validateOrderItemAndSave();
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The listener is set before the push so editor events reach this container. The
        // navigation is then placed in the attributes container.
        mAttributesFragment.setListener(this);
        mAttributesNavigation.pushFragmentAnimated(mAttributesFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.attributes_container, mAttributesNavigation)
                .commit();

        return view;
    }

    private void validateOrderItemAndSave() {
        // Failed validation ends the save here with no message from this class.
        if (!mAttributesFragment.validateItemValues()) return;

        final DBOrderItem orderItem = mAttributesFragment.getOrderItem();
        if (orderItem == null) return;

        DBProductService productService = orderItem.getProductService();

        // The gift-card branch is checked first, so a product flagged as both gift card and
        // membership only goes through the gift-card check.
        if (productService != null && productService.isGiftCard) {
            // The check reports back through this listener, so it is set before checkGiftCardCode.
            // It is cleared on arrival so this one-shot callback is not reused by a later check.
            mAttributesFragment.setGiftCardCheckListener(new ProductAttributesFragment.CheckGiftCardListener() {
                @Override
                public void onGiftCardCheckDone(boolean isReload) {
                    mAttributesFragment.setGiftCardCheckListener(null);

                    // Even after the check reports, saving goes on only if the editor marked the
                    // card as validated.
                    if (!mAttributesFragment.isGiftCardValidated()) return;

                    // A reload needs confirmation. Yes saves, while No cancels the dialog and
                    // leaves the item unsaved with the editor open.
                    if (isReload) {
                        ICAlertDialog.confirm(
                                R.string.gc_reload_dialog_title,
                                R.string.gc_reload_dialog_message,
                                R.string.app_general_yes,
                                R.string.app_general_no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveOrderItem();
                                        dialog.dismiss();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                    } else {
                        saveOrderItem();
                    }
                }
            });
            mAttributesFragment.checkGiftCardCode();
        } else if (productService != null && productService.isMembership()) {
            mAttributesFragment.setMembershipCheckListener(new ProductAttributesFragment.CheckMembershipListener() {
                @Override
                public void onMembershipCheckDone(boolean success) {
                    // A failed membership check leaves nothing saved and the editor open.
                    mAttributesFragment.setMembershipCheckListener(null);
                    if (success) {
                        saveOrderItem();
                    }
                }
            });
            mAttributesFragment.processMembershipId();
        } else {
            saveOrderItem();
        }
    }

    private void saveOrderItem() {
        // The form is copied into the order item first, so the refund permission check receives
        // the edited item.
        mAttributesFragment.formToModel();
        final DBOrderItem orderItem = mAttributesFragment.getOrderItem();

        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        // Without a current user nothing is saved, and no message is shown.
        if (currentUser == null) return;

        // The checks nest so each runs only after the previous succeeds: refund, then salesperson
        // change, then tax category change. The employee passed to onSuccess is not used.
        mAttributesFragment.checkEmployeePermissionsForRefund(orderItem, currentUser, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee result) {
                mAttributesFragment.checkEmployeePermissionsForSalesPersonChange(currentUser, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee result) {
                        mAttributesFragment.checkEmployeePermissionsForTaxCategoryChange(currentUser, new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee result) {
                                // Tax category, then discount, then salesperson are applied to the
                                // item before the listener hears about it.
                                orderItem.setAssignedTaxCategory(mAttributesFragment.getCurrentTaxCategory());
                                mAttributesFragment.applyDiscountToItem(orderItem);

                                mAttributesFragment.applySalespersonToItem(orderItem);

                                // The listener is notified and the close event sent before the
                                // walk-in update below runs.
                                notifyAboutOrderItemSaved(orderItem);

                                DBCustomer customer = orderItem.getCustomer();
                                if (customer != null && orderItem.stylistId != null) {
                                    // This finds a walk-in record that is not deleted, not checked
                                    // out, on the current order and for this customer.
                                    // executeSingle returns one matching row, or null when none
                                    // match.
                                    DBWalkInCustomer walkInCustomer = new Select()
                                            .from(DBWalkInCustomer.class)
                                            .where("isDeleted = 0 AND checkedOutDateTime IS NULL")
                                            .and("orderMId = ?", getOrder().mobileId)
                                            .and(DBWalkInCustomer.getCustomerIdSelection(customer))
                                            .executeSingle();

                                    if (walkInCustomer != null) {
                                        walkInCustomer.employeeId = orderItem.stylistId;
                                        // The record is marked as updated before saving so the
                                        // change is flagged along with the new employee.
                                        walkInCustomer.markAsUpdated();

                                        walkInCustomer.saveAndNotifyChanges();
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // Errors from the tax category check go to reportException, while
                                // the other two checks show the message text. A null exception
                                // ends the chain silently in all three.
                                if ( e != null )
                                    ICAlertDialog.reportException(e);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e) {
                        if ( e != null )
                            ICAlertDialog.error(e.getMessage());
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                if ( e != null )
                    ICAlertDialog.error(e.getMessage());
            }
        });
    }

    /**
     * The listener hears the salesperson choice, then the tax category choice, each with its
     * apply-to-all flag, then the changed item, and finally the close event.
     */
    private void notifyAboutOrderItemSaved(DBOrderItem orderItem) {
        notifyListenerOnSalesperson(
                mAttributesFragment.getSalesPerson(),
                mAttributesFragment.shouldApplySalespersonToAllItems());

        notifyListenerOnTaxCategory(
                mAttributesFragment.getCurrentTaxCategory(),
                mAttributesFragment.shouldApplyTaxCategoryToAllItems());

        notifyListenerOnAttributesDidChange(orderItem);
        notifyListenerOnCloseEvent();
    }

    private void notifyListenerOnAttributesDidChange(DBOrderItem orderItem) {
        if (getListener() != null) {
            getListener().onOrderItemAttributesChanged(orderItem);
        }
    }

    private void notifyListenerOnSalesperson(DBEmployee salesperson, boolean forAllItems) {
        if (getListener() != null) {
            getListener().onOrderItemApplySalesPersonToAllItems(salesperson, forAllItems);
        }
    }

    private void notifyListenerOnTaxCategory(DBTaxCategory taxCategory, boolean forAllItems) {
        if (getListener() != null) {
            getListener().onOrderItemApplyTaxCategoryToAllItems(taxCategory, forAllItems);
        }
    }


    @Override public void onOrderItemSaveRequest(DBOrderItem orderItem) {
        validateOrderItemAndSave();
    }

    @Override public void onOrderItemDeleteRequest(DBOrderItem orderItem) {
        if (getListener() != null) {
            // The container's own order item is forwarded, not the item passed in by the editor.
            getListener().onOrderItemDeleteRequest(getOrderItem());
        }
    }

    @Override public void onSearchProductInOtherLocations(String searchString) {
        if (getListener() != null) {
            getListener().onSearchProductInOtherLocations(searchString);
        }
    }

    /**
     * The menu-item save button follows the same validate-and-save path as Done.
     */
    @Override public void onSaveButtonClicked(MenuItemAttributesContainer attributesFragment) {
        validateOrderItemAndSave();
    }

    /**
     * These menu-item actions have no effect in this container.
     */
    @Override public void onDeleteButtonClicked(MenuItemAttributesContainer attributesFragment) {}
    @Override public void onVoidButtonClicked(MenuItemAttributesContainer attributesFragment) {}
    @Override public void onViewRecipeButtonClicked(MenuItemAttributesContainer attributesFragment, String uniqueKey) {}
    @Override public void onDuplicateButtonClicked(MenuItemAttributesContainer attributesFragment) {}
    @Override public void onDuplicateAndVoidOriginal(MenuItemAttributesContainer attributesFragment, DBOrderItem originalItem, DBOrderItem duplicatedItem) {}

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_product_attributes_container;
    }
}
