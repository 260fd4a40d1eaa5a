/*
 * Hosts the orders module screen: a ticket list fragment and a ticket-details fragment, with the
 * details hosted inside a navigation fragment, and it handles their callbacks. Shipping changes
 * all go through one path. An edit request is first validated, which may ask the user to confirm
 * or to pick a delivery option. The result is then sent to the server, or applied locally when the
 * order has no server id. Finally the order is saved, and the list, details, kitchen tasks,
 * broadcasts and module badge are refreshed. On phones the details container is shown and hidden
 * over the list, with the root activity's back button wired to hide it.
 */
package com.velmeren.UI.Modules.Orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.Helpers.RegisterTasksManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.Orders.CancelOrderTask;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketsFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.DateFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.ref.WeakReference;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;

import com.velmeren.UI.RootPage.ModuleListFragment;
public class TicketsMasterFragment extends ModuleDetailFragment implements TicketsFragment.EventListener, TicketDetailsFragment.EventListener {
    /**
     * Container holding the details navigation stack; its visibility is toggled on phones only.
     */
    private View mTicketDetailsContainer;

    private TicketsFragment mTicketsFragment;
    private TicketDetailsFragment mTicketDetailsFragment;
    /**
     * Wraps the details fragment so it sits as the root of a navigation stack.
     */
    private NavigationFragment mDetailsNavigationFragment;

    /**
     * Weak references to the view-mode action views handed to the root activity; the click
     * listener re-reads them and does nothing if either has been cleared.
     */
    private WeakReference<View> mListIcon;
    private WeakReference<View> mGridIcon;

    /**
     * Any incoming page info only flags the list to reset its selection; the map contents are not
     * read here.
     */
    @Override
    public void processInfoForPage(Map<String, Object> info) {
        if (mTicketsFragment != null) {
            mTicketsFragment.setNeedsSelectionReset(true);
        }
    }

    /**
     * The inflated view is cached, so a second call returns it unchanged instead of creating new
     * child fragments and committing them again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.view != null)
            return this.view;

        this.view = inflater.inflate(R.layout.fragment_tickets_master, container, false);
        mTicketDetailsContainer = this.view.findViewById(R.id.ticket_details_container);

        mTicketsFragment = new TicketsFragment();

        mTicketsFragment.setListener(this);
        getFragmentManager().beginTransaction().replace(R.id.tickets_list_container, mTicketsFragment).commit();

        mTicketDetailsFragment = new TicketDetailsFragment();
        mDetailsNavigationFragment = new NavigationFragment();

        mTicketDetailsFragment.setListener(this);
        mDetailsNavigationFragment.pushFragmentAnimated(mTicketDetailsFragment, false);
        getFragmentManager().beginTransaction().replace(R.id.ticket_details_container, mDetailsNavigationFragment).commit();

        // The list/grid toggle actions live in the root activity's module action bar, which is
        // only set up on tablets.
        if (ICDevice.isTablet()) {
            // Executed only on tablets
            setUpShowModuleActions();
        }

        return view;
    }

    /**
     * Builds two identical action views that differ only in glyph, registers both with the root
     * activity for the orders module, and preselects one from the stored list-mode setting so
     * exactly one is selected.
     */
    private void setUpShowModuleActions() {
        RootActivity rootActivity = (RootActivity) getActivity();

        View listActionView = LayoutInflater.from(getActivity()).inflate(R.layout.view_module_action, null);
        MaterialGlyphView listMaterialGlyphView = (MaterialGlyphView) listActionView.findViewById(R.id.actionView);
        listMaterialGlyphView.setText(R.string.ic_view_list);
        listMaterialGlyphView.setWidth(getResources().getDimensionPixelSize(R.dimen.order_sort_button_size));
        mListIcon = new WeakReference<>(listActionView);

        View gridActionView = LayoutInflater.from(getActivity()).inflate(R.layout.view_module_action, null);
        MaterialGlyphView gridMaterialGlyphView = (MaterialGlyphView) gridActionView.findViewById(R.id.actionView);
        gridMaterialGlyphView.setText(R.string.ic_view_module);
        gridMaterialGlyphView.setWidth(getResources().getDimensionPixelSize(R.dimen.order_sort_button_size));
        mGridIcon = new WeakReference<>(gridActionView);

        List<View> actions = new ArrayList<>();
        actions.add(listActionView);
        actions.add(gridActionView);

        rootActivity.setModuleActionsViews(Module.getTypeForCompany(Module.Type.ORDERS), actions);

        listActionView.setOnClickListener(mViewModeActionClickListener);
        gridActionView.setOnClickListener(mViewModeActionClickListener);

        boolean listMode = Settings.getBool(TicketsFragment.SETTINGS_TICKETS_LIST_MODE_KEY);

        listActionView.setSelected(listMode);
        gridActionView.setSelected(!listMode);
    }

    /**
     * Handles a click on either view-mode action; clicking the already selected one is ignored so
     * the setting and list are not rewritten needlessly.
     */
    private View.OnClickListener mViewModeActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.isSelected()) return;

            View listActionView = mListIcon.get();
            View gridActionView = mGridIcon.get();

            if (listActionView == null || gridActionView == null) return;

            // The list mode is derived from which view was clicked: the list view means true, and
            // any other view (the grid) means false.
            boolean listMode = listActionView == v;

            listActionView.setSelected(listMode);
            gridActionView.setSelected(!listMode);

            Settings.putBool(TicketsFragment.SETTINGS_TICKETS_LIST_MODE_KEY, listMode);
            mTicketsFragment.invalidateListMode();
        }
    };

    /**
     * On phones a null selection is ignored and a real one opens the details overlay. On tablets
     * the order, including null, always reaches the details pane, so clearing the list selection
     * also clears the details.
     */
    @Override
    public void onOrderSelected(DBOrder order) {
        if (!ICDevice.isTablet()) {
            if (order == null) {
                return;
            }

            showDetailsContainer();
        }

        mTicketDetailsFragment.setOrder(order);
    }

    /**
     * Called with true to advance to the next shipping status, and with false to step back to the
     * previous status for the order's shipping option, keeping the current shipping date.
     */
    @Override
    public void onOrderStatusChanged(DBOrder order, boolean inProgressRequest) {
        if (inProgressRequest) {
            onShippingProgressRequested(order);
        } else {
            Shipping.Status previousStatus = order.getShippingStatus().getPrevious(order.getShippingOption());
            updateShippingStatus(order, previousStatus, order.shippingDate, null, null);
        }
    }

    @Override
    public void onDataDidChange(TicketsFragment fromFragment) {

    }

    @Override
    public void onReloadSearchData() {

    }

    /**
     * Passing a null listener removes the custom back action set by showDetailsContainer.
     */
    private void hideDetailsContainer() {
        ((RootActivity) getActivity()).setUpBackButton(Module.getTypeForCompany(Module.Type.ORDERS), null);

        mTicketDetailsContainer.setVisibility(View.GONE);
    }

    private void showDetailsContainer() {
        mTicketDetailsContainer.setVisibility(View.VISIBLE);

        ((RootActivity) getActivity()).setUpBackButton(Module.getTypeForCompany(Module.Type.ORDERS), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDetailsContainer();
            }
        });
    }

    /**
     * Reloads first so the voided order's state is reflected, then on phones closes the overlay
     * that was showing it.
     */
    @Override
    public void onOrderVoided(DBOrder voidedOrder) {
        reloadData();

        if (!ICDevice.isTablet()) {
            hideDetailsContainer();
        }
    }

    @Override
    public void onOrderRefundRequested(DBOrder order) {
        mTicketsFragment.showRefundDialogForOrder(order);
    }

    /**
     * Only orders still in the not-yet-shipped status can be cancelled here, and only with a
     * logged-in user whose name goes into the note. The shipping status is first set to canceled,
     * and only if that update succeeds is the order itself cancelled.
     */
    @Override
    public void onShippingCancelRequested(final DBOrder order) {
        final DBEmployee currentUser = DBEmployee.getCurrentUser();
        if (order == null || currentUser == null || order.getShippingStatus() != Shipping.Status.NotYetShipped) {
            return;
        }

        final String cancelledBy = LocalizationManager.getString(R.string.changed_by_format, currentUser.fullName);

        updateShippingStatus(order, Shipping.Status.Canceled, order.shippingDate, cancelledBy, new Callback<Unit>() {
            @Override
            public void onSuccess(Unit data) {
                cancelOrder(order);
            }
        });
    }

    /**
     * Orders without a server id are skipped. This happens when the status change above was
     * applied only locally; that path still reports success, so this method is reached.
     */
    private void cancelOrder(final DBOrder order) {
        if (order.id == null) {
            return;
        }

        CancelOrderTask task = new CancelOrderTask(order.id, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage) {
                // The loading dialog opened just before execute is dismissed on every outcome,
                // before any alert is shown.
                ICProgressDialog.dismiss();

                if (success) {
                    order.markAsDeleted();
                    order.saveWithRelations();
                } else if (task.getResponseStatus() == ICJsonTask.ResponseStatus.ValidationError && order.isRefundable()) {
                    ICAlertDialog.alert(R.string.cancellation_failed, R.string.auto_cancel_not_available,
                            R.string.app_general_dismiss, R.string.proceed_with_refund, null, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER))
                                            .putUserInfo("refundOrderMobileId", order.getId())
                                            .broadcast();
                                }
                            }, null);
                } else {
                    ICAlertDialog.error(errorMessage);
                }

                // Reloads after every outcome, so a deleted order drops out of the list and
                // details.
                reloadData();
            }
        });

        ICProgressDialog.loading(R.string.canceling_order);

        task.execute();
    }

    @Override
    public void onShippingProgressRequested(DBOrder order) {
        if (order == null) return;

        // The next status depends on the shipping option; a result of shipping-not-required means
        // there is no further step, so nothing is sent.
        Shipping.Status nextStatus = order.getShippingStatus().getNext(order.getShippingOption());
        if (nextStatus == Shipping.Status.ShippingNotRequired) return;

        updateShippingStatus(order, nextStatus, order.shippingDate, null, null);
    }

    @Override
    public void onShippingStatusUpdateRequested(DBOrder order) {
        showChangeStatusDialog(order);
    }

    /**
     * Shows an edit dialog with status, notes and date fields. Its status options are the statuses
     * of the order's current shipping type, minus shipping-not-required, and the fields are
     * prefilled with the current values.
     */
    private void showChangeStatusDialog(final DBOrder order) {
        if (order == null) return;

        Integer currentStatusId = order.shippingStatusId;
        Integer currentOptionId = order.shippingOptionId;

        Shipping.Status currentStatus = Shipping.Status.withId(currentStatusId);
        final Shipping.Type currentOption = Shipping.Type.withId(currentOptionId);

        final Date currentDate = order.shippingDate;
        List<Shipping.Status> statuses = ListHelper.filter(currentOption.getShippingStatuses(), new ListHelper.ItemDelegate<Shipping.Status, Boolean>() {
            @Override
            public Boolean getItem(Shipping.Status item) {
                return item != Shipping.Status.ShippingNotRequired;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_shipping_status_edit, (ViewGroup) getView(), false);
        final OptionFormItem statusItem = (OptionFormItem) dialogLayout.findViewById(R.id.status_item);
        final TextInputFormItem notesItem = (TextInputFormItem) dialogLayout.findViewById(R.id.notes_item);
        final DateFormItem dateItem = (DateFormItem) dialogLayout.findViewById(R.id.date_item);
        // Labels statuses with the shipping type in context, because the same status can read
        // differently per type; non-status values get no label.
        statusItem.setItemTextConverter(new ListHelper.ItemDelegate<Object, String>() {
            @Override
            public String getItem(Object  arg) {
                if (!(arg instanceof Shipping.Status)) {
                    return null;
                }
                return ((Shipping.Status) arg).toString(currentOption);
            }
        });
        statusItem.setOptionsModels(statuses);
        statusItem.setValue(currentStatus);

        // The stored value is a java.sql.Date, which is cast to its java.util.Date supertype for
        // the form field.
        dateItem.setValue((java.util.Date)currentDate);
        // Ship orders pick a day only; other types also pick a time.
        dateItem.setShowHours(currentOption != Shipping.Type.Ship);

        builder.setTitle(LocalizationManager.getString(R.string.current_shipping_status_format, currentStatus.toString(currentOption)));
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Shipping.Status status = (Shipping.Status) statusItem.getValue();
                notesItem.clearFocus();
                String notes = notesItem.getValue();
                java.util.Date updatedDate = dateItem.getValue();
                // For ship orders the chosen day is stretched to the end of that day before
                // saving, since no time was picked.
                if (currentOption == Shipping.Type.Ship) {
                    updatedDate = DateUtil.endOfDay(updatedDate);
                }
                updateShippingStatus(order, status, updatedDate, notes, null);
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.create().show();
    }

    /**
     * Packs old and new values into a validation request; the old status, type and date are read
     * from the order at call time. Only a successful validation result is turned into an update
     * request. The optional callback is passed on and runs after the update is applied.
     */
    private void updateShippingStatus(final DBOrder order, final Shipping.Status newStatus, final java.util.Date newDate, final String notes, final Callback<Unit> callback) {
        ShippingStatusValidationRequest request = new ShippingStatusValidationRequest();
        request.order = order;
        request.newStatus = newStatus;
        request.oldStatus = order.getShippingStatus();
        request.shippingType = order.getShippingOption();
        request.newDate = newDate;
        request.oldDate = order.shippingDate;
        request.notes = notes;

        validateShippingStatusChange(request, new Callback<ShippingStatusValidationResult>() {
            @Override
            public void onSuccess(ShippingStatusValidationResult result) {
                if (result != null && result.isSuccess) {
                    UpdateShippingDetailsTask.RequestData data = new UpdateShippingDetailsTask.RequestData(order);
                    // The delivery option is set only when validation made the user or the single
                    // available option choose one; otherwise provider and employee ids are sent as
                    // null.
                    Shipping.DeliveryProvider deliveryProvider = result.deliveryOption == null ? null : result.deliveryOption.provider;
                    DBEmployee deliveryEmployee = result.deliveryOption == null ? null : result.deliveryOption.employee;
                    data.setShippingStatusId(newStatus.getId());
                    // Notes come from the validation result rather than the argument, because
                    // validation may append a changed-by note.
                    data.setNotes(result.notes);
                    data.setDeliveryProviderId(deliveryProvider == null ? null : deliveryProvider.getId());
                    data.setDeliveryEmployeeId(deliveryEmployee == null ? null : deliveryEmployee.id);
                    Date sqlDate = order.shippingDate;
                    Date newSqlDate = (newDate == null) ? null : DateUtil.toSqlDate(newDate);
                    // The date is sent only when a new date exists and differs in milliseconds
                    // from the stored one. A null new date leaves the stored date untouched.
                    boolean shippingDateChanged = newSqlDate != null && (sqlDate == null || newSqlDate.getTime() != sqlDate.getTime());
                    if (shippingDateChanged) {
                        data.setShippingDate(newSqlDate);
                    }

                    changeOrderShippingDetails(data, callback);
                }
            }
        });
    }

    /**
     * Lets the user pick from the given delivery options. The order's current provider and
     * employee are preselected when they match an option. Confirming with no selection reports an
     * error through the callback, and the cancel button reports nothing.
     */
    private void showChangeDeliveryEmployeeDialog(final DBOrder order, final List<DeliveryOption> deliveryOptions, final Callback<DeliveryOption> callback) {
        if (order == null) return;

        final Shipping.DeliveryProvider currentProvider = order.getDeliveryProvider();
        DeliveryOption currentOption = null;
        if (currentProvider != null) {
            currentOption = ListHelper.firstOrDefault(deliveryOptions, new ListHelper.ItemDelegate<DeliveryOption, Boolean>() {
                @Override
                public Boolean getItem(DeliveryOption item) {
                    // Provider ids are compared as values and employee ids through Objects.equals,
                    // so two null employee ids match; this lets a provider-only option match an
                    // order that has no employee.
                    return currentProvider.getId() == item.provider.getId() && Objects.equals(order.deliveryEmployeeId, item.employeeId);
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_delivery_employee, (ViewGroup) getView(), false);
        final OptionFormItem deliveryEmployeeItem = (OptionFormItem) dialogLayout.findViewById(R.id.delivery_employee_item);
        deliveryEmployeeItem.setOptionsModels(deliveryOptions);
        deliveryEmployeeItem.setValue(currentOption);

        builder.setTitle(LocalizationManager.getString(R.string.select_delivery_employee));
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeliveryOption newOption = (DeliveryOption) deliveryEmployeeItem.getValue();
                if (newOption == null) {
                    callback.onError(null);
                } else {
                    callback.onSuccess(newOption);
                }
            }
        });
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.create().show();
    }

    /**
     * Builds the delivery choices. If the order already uses the provider tested first, that
     * provider alone is returned. Otherwise the list holds one built-in option per delivery
     * employee, when the company allows self delivery, and then the company's third-party provider
     * if it has one. For example, two delivery employees plus a third-party provider give three
     * options. With no current company the list is empty.
     */
    private List<DeliveryOption> getDeliveryOptions(DBOrder order) {
        List<DeliveryOption> options = new ArrayList<>();
        if (order != null && order.getDeliveryProvider() == Shipping.DeliveryProvider.Deliverect) {
            options.add(new DeliveryOption(Shipping.DeliveryProvider.Deliverect, null));
            return options;
        }
        DBCompany company = DBCompany.currentCompany();
        if (company == null) return options;
        if (company.enableSelfDelivery) {
            for (DBEmployee employee : DBEmployee.getDeliveryEmployees()) {
                options.add(new DeliveryOption(Shipping.DeliveryProvider.BuiltIn, employee));
            }
        }
        Shipping.DeliveryProvider thirdPartyProvider = company.getThirdPartyDeliveryProvider();
        if (thirdPartyProvider != null && thirdPartyProvider.isThirdParty()) {
            options.add(new DeliveryOption(thirdPartyProvider, null));
        }
        return options;
    }
    
    /**
     * Decides whether a shipping change may proceed and finishes through the callback. onError
     * means abort. onSuccess carries the notes to save and possibly a delivery option. The
     * decision runs in order: nothing changed; missing notes for undeliverable; non-delivery types
     * pass; built-in ready-to-deliver needs an option; otherwise a change affecting
     * delivery-employee assignment needs confirmation.
     */
    private void validateShippingStatusChange(final ShippingStatusValidationRequest request, final Callback<ShippingStatusValidationResult> callback) {
        final ShippingStatusValidationResult result = new ShippingStatusValidationResult();
        result.notes = request.notes;
        boolean statusChanged = request.oldStatus.getId() != request.newStatus.getId();
        boolean notesProvided = !TextUtils.isEmpty(request.notes);
        // A date counts as unchanged only when both are null, or both are non-null with the same
        // millisecond value. Example: old null and new set gives true; old and new both at the
        // same instant give false.
        boolean dateChanged = !(Objects.equals(request.oldDate, request.newDate) && (request.oldDate == null || request.oldDate.getTime() == request.newDate.getTime()));

        // A request with no status change, no notes and no date change is rejected silently, with
        // no alert.
        result.isSuccess = statusChanged || notesProvided || dateChanged;
        if (!result.isSuccess) {
            callback.onError(null);
            return;
        }
        if (statusChanged) {
            // Marking an order undeliverable requires explanatory notes.
            if (request.newStatus == Shipping.Status.Undeliverable && !notesProvided) {
                ICAlertDialog.error(R.string.shipping_notes_are_required);
                callback.onError(null);
                return;
            }
        }
        if (request.shippingType != Shipping.Type.Deliver) {
            callback.onSuccess(result);
            return;
        }
        Shipping.DeliveryProvider provider = request.order.getDeliveryProvider();
        // No provider counts as the built-in provider.
        boolean isBuiltInProvider = provider == null || provider == Shipping.DeliveryProvider.BuiltIn;
        // Moving a built-in delivery to ready-to-deliver needs a delivery option first. With no
        // options the change fails, with exactly one it is chosen automatically, and with more the
        // user picks in a dialog.
        boolean needsToChooseDeliveryEmployeeFirst = statusChanged && request.newStatus == Shipping.Status.ReadyToDeliver && isBuiltInProvider;
        if (needsToChooseDeliveryEmployeeFirst) {
            final List<DeliveryOption> deliveryOptions = getDeliveryOptions(request.order);
            if (deliveryOptions.isEmpty()) {
                ICAlertDialog.error(R.string.no_delivery_options_available);
                callback.onError(null);
                return;
            }
            if (deliveryOptions.size() == 1) {
                result.deliveryOption = deliveryOptions.get(0);
                callback.onSuccess(result);
                return;
            }
            // This callback only overrides onSuccess, so nothing here handles the dialog's error
            // path; the picked option is stored on the shared result before continuing.
            showChangeDeliveryEmployeeDialog(request.order, deliveryOptions, new Callback<DeliveryOption>() {
                @Override
                public void onSuccess(DeliveryOption deliveryOption) {
                    result.deliveryOption = deliveryOption;
                    callback.onSuccess(result);
                }
            });
            return;
        }
        boolean assignableOld = request.oldStatus.isAssignableByDeliveryEmployee();
        boolean assignableNew = request.newStatus.isAssignableByDeliveryEmployee();
        // Confirmation is asked when the change crosses between assignable and non-assignable
        // statuses, or moves to a different assignable status. Example: from a non-assignable to
        // an assignable status gives different flags, so the user must confirm.
        if (assignableOld != assignableNew || (statusChanged && assignableNew)) {
            ICAlertDialog.confirm(
                    R.string.app_general_please_confirm,
                    R.string.status_change_delivery_employee_warning,
                    R.string.app_general_cancel,
                    R.string.app_general_confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.onError(null); // Cancel
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirm, a changed-by note with the current user's name is
                            // appended. It is joined with ", " when notes already exist, and
                            // otherwise becomes the whole note. The result is then passed on.
                            String notes = request.notes;
                            DBEmployee currentUser = DBEmployee.getCurrentUser();
                            if (currentUser != null) {
                                String autoNotes = LocalizationManager.getString(R.string.changed_by_format, currentUser.fullName);
                                String separator = "";
                                if (!TextUtils.isEmpty(notes)) {
                                    separator = ", ";
                                } else {
                                    notes = "";
                                }
                                notes += (separator + autoNotes);
                            }
                            result.notes = notes;
                            callback.onSuccess(result); // Confirm
                        }
                    });
        } else {
            callback.onSuccess(result);
        }
    }

    /**
     * Orders never uploaded (null id) are updated only locally, and the callback succeeds at once.
     * Otherwise the server task runs under a loading dialog, and the local copy is updated only
     * after the server reports success.
     */
    private void changeOrderShippingDetails(final UpdateShippingDetailsTask.RequestData data, final Callback<Unit> callback) {
        if (data.getOrder().id == null) { // order is not yet uploaded
            updateFromRequestAndReload(data);
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            UpdateShippingDetailsTask task = new UpdateShippingDetailsTask(data, new ProgressCallback<Unit>(callback, ICProgressDialog.loading(R.string.updating_status)) {
                @Override
                public void onSuccess(Unit unit) {
                    super.onSuccess(unit);
                    updateFromRequestAndReload(data);
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                    // A failure is shown as a toast when an exception is present, and is passed on
                    // to the optional callback.
                    if (e != null) {
                        ICAlertDialog.toastError(e.getMessage());
                    }
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Applies the request to the local order and saves it, then refreshes the list, details and
     * search data.
     */
    private void updateFromRequestAndReload(UpdateShippingDetailsTask.RequestData data) {
        DBOrder order = data.getOrder();
        // The status is captured before the update so a transition into preparing can be detected
        // afterwards.
        Shipping.Status previousStatus = order.getShippingStatus();
        order.updateOrderShippingDetails(data);
        order.saveWithRelations();

        reloadData();

        // Entering preparing from any other status queues a send-to-kitchen register task, but
        // only when the request carried a status and kitchen devices are connected; the task is
        // executed immediately.
        if (data.getShippingStatusId() != null && previousStatus != Shipping.Status.Preparing && order.getShippingStatus() == Shipping.Status.Preparing && DeviceManager.hasConnectedKitchenDevices()) {
            DBRegisterTask.createSendToKitchenTask(order.mobileId, null);
            RegisterTasksManager.executeNow();
        }
        onReloadSearchData();

        // Announces the shipping change for this order's mobile id, then sends the badge count of
        // unprocessed online orders as an absolute value, not an increment.
        IntentBuilder.dataDidChange(DBOrder.SHIPPING_INFO_CHANGED, order.mobileId.longValue()).broadcast();

        long notProcessedOnlineOrdersCount = DBOrder.getNotProcessedOnlineOrdersCount();
        IntentBuilder.moduleBadgeCountDidChange(Module.Type.ORDERS, notProcessedOnlineOrdersCount).putExtra(ModuleListFragment.IS_INCREMENTAL, false).broadcast();
    }

    /**
     * Each activation refreshes the search view and reloads the list, so changes made elsewhere
     * are picked up.
     */
    @Override
    public void onActivated() {
        super.onActivated();

        this.invalidateSearchView();

        reloadData();
    }

    /**
     * Does nothing until the list view exists and both child fragments are set. The details keep
     * the current order only when the list filter shows all orders or matches that order's status,
     * and when the order is not deleted; otherwise the details are cleared.
     */
    private void reloadData() {
        if (mTicketsFragment == null || mTicketsFragment.getView() == null || mTicketDetailsFragment == null) return;

        DBOrder.OrderStatus currentStatus = mTicketsFragment.getSelectedOrderStatus();
        DBOrder currentOrder = mTicketDetailsFragment.getOrder();
        DBOrder.OrderStatus orderStatus = currentOrder == null ? null : DBOrder.OrderStatus.fromOrder(currentOrder);
        boolean shouldClearOrder = currentOrder == null || currentOrder.isDeleted;
        // A null filter, id -1 or the all-orders filter all mean unfiltered, so any shown order
        // still belongs in the list.
        if ((currentStatus == null || currentStatus.id == -1 || currentStatus == DBOrder.OrderStatus.AllOrders) ||
                (orderStatus != null && currentStatus.id == orderStatus.id)
        ) {
            if (!shouldClearOrder) {
                mTicketDetailsFragment.refreshOrder();
            } else {
                mTicketDetailsFragment.setOrder(null);
            }
        } else {
            mTicketDetailsFragment.setOrder(null);
        }
        // The list selection is reset only when the shown order was deleted, so it does not stay
        // on a removed row.
        mTicketsFragment.setNeedsSelectionReset(currentOrder != null && currentOrder.isDeleted);
        mTicketsFragment.reloadSearchResults();
    }

    private void invalidateSearchView() {
        if (mTicketsFragment != null) {
            mTicketsFragment.invalidateSearchView();
        }
    }

    /**
     * Outcome of validation: the success flag, the notes to save (possibly with a changed-by
     * suffix) and the delivery option chosen for ready-to-deliver, if any.
     */
    private static class ShippingStatusValidationResult {
        boolean isSuccess;
        String notes;
        DeliveryOption deliveryOption;
    }

    /**
     * Inputs to validation, captured before any change is applied, so old and new values can be
     * compared.
     */
    private static class ShippingStatusValidationRequest {
        DBOrder order;
        Shipping.Status newStatus;
        Shipping.Status oldStatus;
        Shipping.Type shippingType;
        java.util.Date newDate;
        java.util.Date oldDate;
        String notes;
    }

    /**
     * One selectable delivery choice: a provider plus an optional employee. The employee id is
     * copied at construction so matching against the order's stored id needs no employee lookup.
     */
    private static class DeliveryOption {
        Shipping.DeliveryProvider provider;
        DBEmployee employee;
        Integer employeeId;

        DeliveryOption(Shipping.DeliveryProvider provider, DBEmployee employee) {
            this.provider = provider;
            this.employee = employee;
            if (employee != null) {
                this.employeeId = employee.id;
            }
        }

        /**
         * Gives the label text: the employee's name for a built-in option with an employee, and
         * the provider's own text for every other case.
         */
        @Override
        public String toString() {
            switch (provider) {
                case BuiltIn:
                    if (employee != null) {
                        return employee.fullName;
                    }
                    return provider.toString();
                default:
                    return provider.toString();
            }
        }
    }
}
