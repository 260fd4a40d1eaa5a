/*
 * Shows one booking in a popup: its times, service and addons, provider, notes, customer and
 * parent contact, alerts, waiver state and family appointments at the same start time, with action
 * buttons chosen by status. setBooking stores the booking and calls invalidateView, which rebuilds
 * every section but returns early while no view exists, so onViewCreated does the first render.
 * Most buttons forward to EventListener and close the popup, while addons, parent text messages,
 * waiver resends and server reloads are handled here. Booking and note change broadcasts redraw
 * the view or the alerts, and the popup's own addon saves and reloads send booking broadcasts that
 * can come back to it.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.CustomerAttributes;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.CustomerNotesSyncManager;
import com.velmeren.Syncronization.Managers.CustomerSyncManager;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.Syncronization.Specific.SendMessageTask;
import com.velmeren.UI.Modules.Booking.Questionnaire.CustomerAnswersPopupFragment;
import com.velmeren.UI.Modules.Booking.SendNotificationPopup.BookingSendNotificationPopup;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.InventoryItemsPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Acts as the click listener for the views wired in onCreateView and as the AddonListener handed
 * to AddonAttributesPopup, so an addon configured there comes back through onAddonEditDone and is
 * saved by addAddons.
 */
public class BookingInfoPopup extends PopupFragment implements View.OnClickListener, AddonAttributesFragment.AddonListener {
    /**
     * Receives the booking actions; while it is null, onClick handles no click at all.
     */
    private EventListener mEventListener;

    /**
     * The booking on display; every render, reload and addon change reads it through getBooking,
     * and setBooking is the only place that assigns it, re-rendering at the same time.
     */
    private DBBooking mBooking;

    private LinearLayout mBookingParametersLayout;
    private TextView mBookingStartTextView;
    private TextView mBookingStatusTextView;
    private MaterialGlyphView mBookingStatusMaterialIcon;
    private TextView mBookingEmployeePreferenceTextView;
    private MaterialGlyphView mBookingEmployeePreferenceIcon;
    private LinearLayout mCustomerAnswersContainer;
    private LinearLayout mWaiverLayout;
    private LinearLayout mParentInfoLayout;
    private RelativeLayout mFamilyAlertLayout;
    private RelativeLayout mTotalLayout;
    private TextView mFamilyAlertTextView;
    private LinearLayout mChildLayout;
    private LinearLayout mAlertsLayout;
    private ViewGroup mCustomerInfoLayout;
    private ImageTextPlaceholderView mCustomerIcon;
    private TextView mChildTextView;
    private Button mCustomerNameButton;
    private Button mReloadButton;
    private Button mReloadParentButton;
    private Button mParentCustomerNameButton;
    private Button mNotifyParentButton;
    private MaterialGlyphView mCustomerNotesButton;
    private TextView mParentContactTextView;
    private TextView mCustomerContactTextView;
    private TextView mTotalPriceTextView;
    private TextView mDepositTextView;
    private FontAwesomeGlyphView mWaiverIcon;
    private Button mWaiverButton;
    private View mAcceptButton;
    private View mCheckInButton;
    private View mStartServiceButton;
    private View mResumeCheckoutButton;
    private View mCompleteServiceButton;
    private View mCheckOutNowButton;
    private View mAddToCartButton;
    /**
     * Check-out visibility is driven through this layout in invalidateView; mCheckOutNowButton and
     * mAddToCartButton themselves are never hidden directly.
     */
    private View mCheckOutLayout;
    private View mMoreOptionsButton;
    /**
     * Passed to ProgressCallback while customer alerts sync in requestAlertsUpdate.
     */
    private View mAlertsProgress;

    /**
     * Implemented by the host to carry out status changes and checkout; onClick calls one of these
     * per button and then dismisses the popup unless that button keeps it open.
     */
    public interface EventListener {
        void onMoreOptionsShow();

        void onAccept();
        void onCheckIn();
        void onStartService();
        void onCompleteService();
        void onResumeCheckout();
        void onCheckOutNow();
        void onAddToCart();
        /**
         * Called from the waiver dialog's sign-now button in resendWaiver rather than from
         * onClick, with the booking whose waiver is incomplete.
         */
        void requestSignWaiversNow(DBBooking booking);
    }

    public void setEventListener(EventListener value) {
        mEventListener = value;
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    /**
     * Stores the booking and re-renders at once; before the view exists the render returns early,
     * so the booking can be set before the popup is shown and onViewCreated draws it.
     */
    public void setBooking(DBBooking booking) {
        mBooking = booking;
        invalidateView();
    }

    /**
     * Registers or unregisters, according to shouldObserve, two receivers on top of the base class
     * ones: customer-note changes redraw only the alerts, booking changes redraw the whole popup
     * when the mobile id matches.
     */
    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        super.observeBroadcasts(shouldObserve);

        BroadcastManager.observeBroadcasts(shouldObserve,
                mNotesChangesReceiver, SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class));

        BroadcastManager.observeBroadcasts(shouldObserve,
                mBookingDataDidChangeReceiver, SyncableEntity.getDataDidChangeEventName(DBBooking.class));
    }

    /**
     * Inflates the layout and keeps references to every view that invalidateView and the handlers
     * change; nothing booking-specific is drawn here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_info, container, false);

        mBookingStartTextView = view.findViewById(R.id.booking_start_text_view);
        mBookingStatusTextView = view.findViewById(R.id.booking_status_text_view);
        mBookingStatusMaterialIcon = view.findViewById(R.id.booking_status_material_icon);
        mBookingEmployeePreferenceTextView = view.findViewById(R.id.employee_preference_text_view);
        mBookingEmployeePreferenceIcon = view.findViewById(R.id.employee_preference_icon);
        mBookingParametersLayout = view.findViewById(R.id.booking_parameters_layout);
        mCustomerAnswersContainer = view.findViewById(R.id.customer_answers_container);
        mWaiverLayout = view.findViewById(R.id.waiver_layout);
        mParentInfoLayout = view.findViewById(R.id.parent_info_layout);
        mFamilyAlertLayout = view.findViewById(R.id.family_alert_layout);
        mTotalLayout = view.findViewById(R.id.total_layout);
        mFamilyAlertTextView = view.findViewById(R.id.family_alert_text_view);
        mChildLayout = view.findViewById(R.id.subcontact_layout);
        mAlertsLayout = view.findViewById(R.id.alerts_layout);
        mWaiverIcon = view.findViewById(R.id.waiver_icon);
        mWaiverButton = view.findViewById(R.id.waiver_button);
        mCustomerInfoLayout = view.findViewById(R.id.customer_info_layout);
        mCustomerIcon = view.findViewById(R.id.customer_icon);
        mChildTextView = view.findViewById(R.id.subcontact_text_view);
        mParentContactTextView = view.findViewById(R.id.parent_contact_text_view);
        mCustomerContactTextView = view.findViewById(R.id.customer_contact_text_view);
        mCustomerNameButton = view.findViewById(R.id.customer_name_button);
        mParentCustomerNameButton = view.findViewById(R.id.parent_customer_name_button);
        mNotifyParentButton = view.findViewById(R.id.notify_parent_button);
        mCustomerNotesButton = view.findViewById(R.id.customer_notes_button);

        mAlertsProgress = view.findViewById(R.id.alerts_progress);

        mReloadButton = view.findViewById(R.id.reload_button);
        mReloadParentButton = view.findViewById(R.id.reload_parent_button);
        mAcceptButton = view.findViewById(R.id.accept_button);
        mCheckInButton = view.findViewById(R.id.check_in_button);
        mStartServiceButton = view.findViewById(R.id.start_service_button);
        mResumeCheckoutButton = view.findViewById(R.id.resume_checkout_button);
        mCompleteServiceButton = view.findViewById(R.id.complete_service_button);
        mCheckOutLayout = view.findViewById(R.id.check_out_layout);
        mCheckOutNowButton = view.findViewById(R.id.check_out_now_button);
        mAddToCartButton = view.findViewById(R.id.add_to_cart_button);
        mTotalPriceTextView = view.findViewById(R.id.total_price_text_view);
        mDepositTextView = view.findViewById(R.id.deposit_text_view);

        View closeButton = view.findViewById(R.id.close_button);
        mMoreOptionsButton = view.findViewById(R.id.more_button);

        // These views all route to onClick, which tells them apart by identity; the notify-parent
        // and notes buttons get their own listeners below instead.
        closeButton.setOnClickListener(this);
        mMoreOptionsButton.setOnClickListener(this);
        mAcceptButton.setOnClickListener(this);
        mCheckInButton.setOnClickListener(this);
        mStartServiceButton.setOnClickListener(this);
        mResumeCheckoutButton.setOnClickListener(this);
        mCompleteServiceButton.setOnClickListener(this);
        mCheckOutNowButton.setOnClickListener(this);
        mAddToCartButton.setOnClickListener(this);
        mCustomerAnswersContainer.setOnClickListener(this);
        mWaiverButton.setOnClickListener(this);
        mReloadButton.setOnClickListener(this);
        mReloadParentButton.setOnClickListener(this);
        // Lets a long family alert list scroll inside its text view.
        mFamilyAlertTextView.setMovementMethod(new ScrollingMovementMethod());

        // The null checks let the layout leave out these two buttons; the notify button opens the
        // prompt with no preset text, so the status template supplies the message when one exists.
        if (mNotifyParentButton != null) {
            mNotifyParentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPromptToNotifyMainCustomer(null);
                }
            });
        }

        if (mCustomerNotesButton != null) {
            mCustomerNotesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCustomerNotes();
                }
            });
        }

        return view;
    }

    /**
     * Returns the parent of the booking's customer, not the customer itself; a customer without a
     * parent yields null, which makes the notify prompt do nothing.
     */
    private DBCustomer getMainCustomer() {
        DBBooking booking = getBooking();
        DBCustomer customer = booking.getCustomer();

        if (customer == null) {
            return null;
        }

        return customer.getParentCustomer();
    }

    /**
     * Opens the customer detail popup directly on the Notes subpage; nothing happens when the
     * booking has no customer.
     */
    private void showCustomerNotes() {
        DBBooking booking = getBooking();
        DBCustomer customer = booking.getCustomer();

        if (customer == null) {
            return;
        }

        CustomerDetailPopup.show(getChildFragmentManager(), customer, CustomerDetailFragment.Subpage.Notes);
    }

    /**
     * Opens the item picker for the booking's employee. A selection that asks for details goes to
     * showDetailsForItem, whose popup returns through onAddonEditDone; any other selection is
     * added at once by addAddons.
     */
    private void showAddons(final DBBooking booking) {
        InventoryItemsPopup.show(getChildFragmentManager(), booking.getEmployee(), false, new InventoryItemsPopup.EventListener() {
            @Override
            public void onServiceSelected(ItemSelectionInfo selectedItem, boolean requestDetails) {
                if (requestDetails) {
                    showDetailsForItem(selectedItem.getProductService());
                } else {
                    addAddons(selectedItem);
                }
            }
        });
    }

    /**
     * Opens the send-notification popup addressed to the parent returned by getMainCustomer, and
     * returns silently without a booking or parent. Rabies alert rows pass a preset message, the
     * notify button passes null.
     */
    private void showPromptToNotifyMainCustomer(String initialMessage) {
        DBBooking booking = getBooking();
        if (booking == null) {
            return;
        }

        final DBCustomer parentCustomer = getMainCustomer();
        if (parentCustomer == null) {
            return;
        }

        // With no preset text the message comes from the notification template of the booking's
        // status attributes, or is empty when there are no attributes or no template.
        if (TextUtils.isEmpty(initialMessage)) {
            final DBBookingStatusAttributes statusAttributes = DBBookingStatusAttributes.getStatusAttributes(booking.getStatus());
            initialMessage = statusAttributes != null && statusAttributes.hasNotificationTemplate() ? statusAttributes.getNotificationText(booking) : "";
        }

        List<String> phones = parentCustomer.getAlternativePhones();
        String preferredPhone = "";

        // The cell phone, when present, is put first in the list and marked as preferred;
        // otherwise the preferred phone stays empty and only the alternative phones are offered.
        if (!TextUtils.isEmpty(parentCustomer.cellPhone)) {
            phones.add(0, parentCustomer.cellPhone);
            preferredPhone = parentCustomer.cellPhone;
        }

        final BookingSendNotificationPopup dialog = new BookingSendNotificationPopup();
        dialog.setPhoneList(phones);
        dialog.setMessage(initialMessage);
        dialog.setPreferredPhone(preferredPhone);
        dialog.setEventListener(new BookingSendNotificationPopup.EventListener() {
            @Override
            public void onSendButtonPressed(String selectedContact, String message) {
                sendNotifyParentRequest(selectedContact, message, parentCustomer);
            }
        });

        dialog.show(getChildFragmentManager(), "BookingSendNotificationPopup");
    }

    /**
     * Sends one message through SendMessageTask with the chosen phone as Contact, the cell-phone
     * ContactType and the text. A progress dialog stays up until the task ends; success just
     * dismisses it, failure dismisses it and shows the exception message.
     */
    private void sendNotifyParentRequest(String phone, String message, DBCustomer customer) {
        Map<String, Object> params = new HashMap<>();
        params.put("Contact", phone);
        params.put("ContactType", SendMessageTask.ContactType.CellPhone.getId());
        params.put("Text", message);

        // The message is linked to the customer only when the id passes isValidEntityId; otherwise
        // it is sent without that link.
        if (SyncableEntity.isValidEntityId(customer.id)) {
            params.put("AssignToCustomerId", customer.id);
        }

        ICProgressDialog.processing();
        new SendMessageTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);
                ICProgressDialog.dismiss();
            }

            @Override
            protected void onError(Exception exception) {
                ICProgressDialog.dismiss();
                ICAlertDialog.error(exception.getLocalizedMessage());
            }
        }.execute();
    }

    /**
     * Asks whether to send the waiver again or sign it now. The request URL carries booking.id, so
     * a booking without that id returns silently, as does one without a customer, whose name fills
     * the prompt.
     */
    public void resendWaiver() {
        final DBBooking booking = getBooking();

        if (booking == null || booking.id == null) {
            return;
        }

        final DBCustomer customer = booking.getCustomer();
        if (customer == null) {
            return;
        }

        // The three labels are cancel, send and sign now; the null stands in the first listener
        // slot, and the two listeners after it carry out the send request and the sign-now
        // hand-off to the host.
        final AlertDialog dialog = ICAlertDialog.alert(LocalizationManager.getString(R.string.waiver_incomplete),
                LocalizationManager.getString(R.string.waiver_resend, customer.fullName),
                R.string.app_general_cancel, R.string.send, R.string.waiver_sign_now, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The booking id goes into the query string; on success a success alert is
                        // shown before the progress dialog is dismissed, and on error the dialog
                        // is dismissed and the exception text shown.
                        String url = String.format("sendWaiverSms?bookingId=%s", booking.id);

                        ICProgressDialog.processing();
                        new AuthenticatedJsonTask(1, url, null) {
                            @Override
                            protected void onReceivedValidJson(JSONObject json) {
                                ICAlertDialog.success(R.string.waiver_send);
                                super.onReceivedValidJson(json);
                                ICProgressDialog.dismiss();
                            }

                            @Override
                            protected void onError(Exception exception) {
                                ICProgressDialog.dismiss();
                                ICAlertDialog.error(exception.getLocalizedMessage());
                            }
                        }.execute();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mEventListener.requestSignWaiversNow(booking);
                    }
                });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
        dialog.show();
    }

    /**
     * Dispatches clicks by comparing the view with the stored references; several checks run but
     * at most one can match. Afterwards the popup closes unless the click was check-out-now or a
     * reload button, so those keep it open while the host or the spinner works.
     */
    @Override
    public void onClick(View v) {
        // Without a listener nothing is handled, not even the close button, the waiver or the
        // answers view, and the popup stays open.
        if (mEventListener == null) return;

        if (v == mMoreOptionsButton)        mEventListener.onMoreOptionsShow();
        if (v == mAcceptButton)             mEventListener.onAccept();
        if (v == mCheckInButton)            mEventListener.onCheckIn();
        if (v == mStartServiceButton)       mEventListener.onStartService();
        if (v == mResumeCheckoutButton)     mEventListener.onResumeCheckout();
        if (v == mCompleteServiceButton)    mEventListener.onCompleteService();

        // Close has no branch of its own: it reaches the dismiss at the end like every other view
        // that does not clear this flag.
        boolean closePopup = true;

        if (v == mCheckOutNowButton) {
            mEventListener.onCheckOutNow();
            closePopup = false;
        }
        if (v == mAddToCartButton)          mEventListener.onAddToCart();
        // The answers popup is shown with the enclosing fragment manager, not this popup's child
        // manager, and this popup is then dismissed by the flag below.
        if (v == mCustomerAnswersContainer) {
            CustomerAnswersPopupFragment fragment = new CustomerAnswersPopupFragment();
            fragment.setBooking(getBooking());
            PopupFragment.show(getFragmentManager(), fragment);
        }
        if (v == mWaiverButton)             resendWaiver();

        // The icon keeps spinning until reloadBooking's callback or early return cancels it
        // through stopAnimation, since the animation repeats without end.
        if (v == mReloadButton) {
            mReloadButton.startAnimation(getRotateAnimation());
            closePopup = false;
            reloadBooking();
        }

        if (v == mReloadParentButton) {
            mReloadParentButton.startAnimation(getRotateAnimation());
            closePopup = false;
            reloadParent();
        }

        if (closePopup) {
            dismiss();
        }
    }

    /**
     * First render once the view exists; setBooking calls made earlier only stored the booking.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    /**
     * Rebuilds every section from the current booking: attribute rows, total and deposit, status
     * and buttons, employee preference, waiver, customer and parent info, alerts and family alert.
     * It runs on set, on view creation, on matching booking broadcasts and after reloads, so the
     * attribute and alert layouts are cleared before being refilled rather than appended to.
     */
    public void invalidateView() {
        DBBooking booking = getBooking();
        DBCompany company = DBCompany.currentCompany();
        // Without a view, a booking or a current company nothing is drawn and earlier content
        // stays as it was.
        if (getView() == null || booking == null || company == null) {
            return;
        }

        DBEmployee employee             = booking.getEmployee();
        DBProductService productService = booking.getProductService();
        DBBookingRetentionType retentionType = booking.getRetentionType();
        DBBookingResources resource = booking.getResource();
        DBCustomerNote customerNote = booking.getCustomerNote();

        // For a blocked booking, rows passed with isNeededForBlock false and the addons row are
        // skipped, and the total and family alert layouts are hidden when the status resolves.
        boolean isBlocked = booking.statusId == DBBooking.BookingStatus.Blocked.getId();
        boolean isCurrentStatusInService = false;
        boolean isCurrentStatusServiceComplete = false;

        String durationString = booking.getFormattingDuration();
        String timeString = String.format("%s - %s (%s)",
                LocalizationManager.formatDate(booking.startDate,    1),
                LocalizationManager.formatDate(booking.endDate,      1),
                durationString);

        String originalTimeString = null;

        if (booking.originalStartDate != null && booking.originalEndDate != null) {
            originalTimeString = String.format("%s - %s",
                    LocalizationManager.formatDate(booking.originalStartDate,    1),
                    LocalizationManager.formatDate(booking.originalEndDate,      1));
        }

        String employeeString = employee != null ? employee.fullName : null;
        String retentionTypeString = retentionType != null ? retentionType.bookingTypeName : null;
        String resourceString = resource != null ? resource.name : null;

        // A missing price counts as 0 in the service row, while the total line uses getTotalPrice
        // instead.
        String priceString = Money.formatCurrency(booking.price == null ? 0 : booking.price);
        String serviceDescriptionString = Money.formatCurrency(booking.getTotalPrice());
        String productNameAndPrice = productService != null ? productService.name + " - " + priceString : null;
        String customerNoteString = customerNote != null ? customerNote.note : null;

        // Rows are appended in call order, so the list reads service, addons, original time, time,
        // provider, retention type, notes, resource and booked by; clearing first keeps repeated
        // renders from stacking duplicates.
        mBookingParametersLayout.removeAllViews(); //Clearing view

        addToBookingAttrsIfNotNullAndBlockTime(R.string.service, productNameAndPrice, false, isBlocked); //Adding service parameter

        //Adding addons description
        if (!isBlocked) {
            invalidateAddonsDescription(booking);
        }

        //Setting total price
        mTotalPriceTextView.setText(serviceDescriptionString);

        if (booking.hasDeposit()) {
            //Setting deposit
            String depositMessage = LocalizationManager.getString(R.string.deposit_amount_info, Money.formatCurrency(booking.depositAmount.doubleValue()));
            mDepositTextView.setText(depositMessage);
        }

        // The original time row appears only when both original dates exist, and then the current
        // time row takes the service-time title instead of the plain time title.
        if (originalTimeString != null) { //Adding original service time parameter
            //(Only for edited booking)
            addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_info_original_time, originalTimeString, true, isBlocked);
        }

        addToBookingAttrsIfNotNullAndBlockTime(
                originalTimeString != null ? R.string.booking_info_service_time : R.string.booking_info_time,
                timeString, true, isBlocked); //Adding service time parameter

        addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_info_service_provider, employeeString, true, isBlocked); //Adding service provider parameter
        addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_info_retention_type, retentionTypeString, false, isBlocked); //Adding retention parameter
        addToBookingAttrsIfNotNullAndBlockTime(R.string.notes, customerNoteString, true, isBlocked); //Adding notes
        addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_resource, resourceString, true, isBlocked); //Adding resource parameter

        // booking start date
        mBookingStartTextView.setText(LocalizationManager.formatDate(booking.startDate, 23));

        // booking creation date
        String formattedCreationDate = LocalizationManager.formatDate(booking.creationDate, 131092);

        // booking sales person
        DBEmployee salesPerson = booking.getSalesPerson();
        if (salesPerson != null && salesPerson.fullName != null) {
            addToBookingAttrsIfNotNullAndBlockTime(R.string.booked_by, String.format("%s %s", salesPerson.fullName, formattedCreationDate), true, isBlocked);
        }

        // Status text, icon and every button visibility are set only when the status resolves;
        // with a null status those views keep their previous state and both status flags stay
        // false.
        DBBooking.BookingStatus status = booking.getStatus();

        if (status != null) {
            DBOrder order = booking.getOrder();

            // An order that exists, is not deleted and is on hold suppresses accept, check-in,
            // start, complete and checkout, and enables resume checkout when the booking is
            // eligible.
            boolean isOnHold = order != null && !order.isDeleted && order.isOnHold();

            boolean isCompleteStepForAppointmentEnabled = company.isCompleteStepForAppointmentEnabled;

            isCurrentStatusInService = status == DBBooking.BookingStatus.InService;
            isCurrentStatusServiceComplete = status == DBBooking.BookingStatus.ServiceComplete;
            boolean isEligibleForCheckOut = booking.isEligibleForCheckOut();

            mBookingStatusMaterialIcon.setIcon(status.getIconId());
            mBookingStatusTextView.setText(status.toString());

            // Example flow with no hold: RequiresApproval shows accept, CheckedIn shows start
            // service, and InService shows the checkout layout to users with register access.
            // Check-in is offered for any status other than the six named here.
            boolean showAccept = status == DBBooking.BookingStatus.RequiresApproval && !isOnHold;
            boolean showCheckIn = status != DBBooking.BookingStatus.CheckedIn &&
                    status != DBBooking.BookingStatus.CheckedOut &&
                    status != DBBooking.BookingStatus.RequiresApproval &&
                    !isCurrentStatusInService &&
                    !isCurrentStatusServiceComplete &&
                    status != DBBooking.BookingStatus.Blocked &&
                    !isOnHold;
            boolean hasCheckOutPermission = DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_REGISTER_PAGE);
            boolean showCompleteService = false;
            boolean showStartService = status == DBBooking.BookingStatus.CheckedIn && !isOnHold;

            boolean showCheckOutLayout = isCurrentStatusInService && !isOnHold && hasCheckOutPermission;

            // With the complete step enabled one more stage is inserted: InService shows complete
            // service, and checkout moves to ServiceComplete. Complete service itself needs no
            // register permission.
            if (isCompleteStepForAppointmentEnabled) {
                showCheckOutLayout = isCurrentStatusServiceComplete && !isOnHold && hasCheckOutPermission;
                showCompleteService = isCurrentStatusInService && !isOnHold;
            }

            mAcceptButton.setVisibility(showAccept ? View.VISIBLE : View.GONE);
            mCheckInButton.setVisibility(showCheckIn ? View.VISIBLE : View.GONE);
            mStartServiceButton.setVisibility(showStartService ? View.VISIBLE : View.GONE);
            mCompleteServiceButton.setVisibility(showCompleteService ? View.VISIBLE : View.GONE);
            mCheckOutLayout.setVisibility(showCheckOutLayout ? View.VISIBLE : View.GONE);
            // Resume checkout depends only on the hold and eligibility, so it can show for any
            // status.
            mResumeCheckoutButton.setVisibility(isOnHold && isEligibleForCheckOut ? View.VISIBLE : View.GONE);
            mTotalLayout.setVisibility(isBlocked ? View.GONE : View.VISIBLE);
            mFamilyAlertLayout.setVisibility(isBlocked ? View.GONE : View.VISIBLE);
        }

        // employeePreference has three states: null hides both views, true shows the favorite icon
        // and preference text, false the outlined icon and no-preference text.
        boolean isEmployeePreferenceRequired = booking.employeePreference != null;

        //Employee preference
        if (isEmployeePreferenceRequired) {
            int iconId = R.string.ic_favorite;
            int stringId = R.string.booking_info_employee_preference;

            if (!booking.employeePreference.booleanValue()) {
                iconId = R.string.ic_favorite_border;
                stringId = R.string.booking_info_employee_no_preference;
            }

            mBookingEmployeePreferenceIcon.setIcon(iconId);
            mBookingEmployeePreferenceTextView.setText(stringId);
        }

        mBookingEmployeePreferenceIcon.setVisibility(isEmployeePreferenceRequired ? View.VISIBLE : View.GONE);
        mBookingEmployeePreferenceTextView.setVisibility(isEmployeePreferenceRequired ? View.VISIBLE : View.GONE);

        // customer info/waiver/answered questionnaire
        mCustomerAnswersContainer.setVisibility(booking.hasCustomerAnswers() ? View.VISIBLE : View.GONE);

        mWaiverIcon.setIcon(R.string.icon_exclamation_triangle);
        // The waiver warning shows when isInfoCompleted is Boolean.FALSE; a null value keeps it
        // hidden.
        mWaiverLayout.setVisibility(booking.isInfoCompleted == Boolean.FALSE ? View.VISIBLE : View.GONE);

        final DBCustomer customer = booking.getCustomer();
        if (customer != null) {
            mCustomerInfoLayout.setVisibility(View.VISIBLE);

            mCustomerIcon.setPlaceholderText(customer.getInitials());

            if (customer.imageUrl != null) {
                mCustomerIcon.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
            }

            // Without the view-customer permission the name and contact helpers are asked for
            // their hidden form, for both the customer and the parent.
            boolean isHiddenAllCustomersFullName = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);

            String customerContactInfo = customer.getContactInfo(isHiddenAllCustomersFullName);

            mCustomerNameButton.setText(customer.getFullName(isHiddenAllCustomersFullName, false));

            View.OnClickListener customerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDetailPopup.show(getChildFragmentManager(), customer);
                }
            };
            mCustomerIcon.setOnClickListener(customerClickListener);
            mCustomerNameButton.setOnClickListener(customerClickListener);

            // show alerts for customer if available, then get latest alerts via sync
            invalidateAlerts(customer);
            requestAlertsUpdate(customer);

            final DBCustomer parentCustomer = customer.getParentCustomer();
            final boolean hasParent = parentCustomer != null;

            final DBBookingStatusAttributes statusAttributes = DBBookingStatusAttributes.getStatusAttributes(booking.getStatus());
            final boolean templateExists = statusAttributes != null && statusAttributes.hasNotificationTemplate();

            // The notify button needs a parent and either an in-service or service-complete status
            // or a notification template for the current status.
            final boolean hasNotifyButton = hasParent
                    && (isCurrentStatusInService
                    || isCurrentStatusServiceComplete
                    || templateExists);

            mCustomerContactTextView.setText(customerContactInfo);
            // For a customer with a parent, the own contact line is hidden and the parent section
            // shows the parent's name and contact instead.
            mCustomerContactTextView.setVisibility(hasParent ? View.GONE : View.VISIBLE);

            mParentInfoLayout.setVisibility(hasParent ? View.VISIBLE : View.GONE);
            mChildLayout.setVisibility(hasParent ? View.VISIBLE : View.GONE);
            mNotifyParentButton.setVisibility(hasNotifyButton ? View.VISIBLE : View.GONE);

            // getFamilyAlert returns null when there are no other family appointments, which hides
            // the section.
            String familyAlert = getFamilyAlert();
            mFamilyAlertLayout.setVisibility(TextUtils.isEmpty(familyAlert) ? View.GONE : View.VISIBLE);
            mFamilyAlertTextView.setText(familyAlert);

            if (hasParent) {
                mParentCustomerNameButton.setText(parentCustomer.getFullName(isHiddenAllCustomersFullName));
                mParentContactTextView.setText(parentCustomer.getContactInfo(isHiddenAllCustomersFullName));

                mParentCustomerNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomerDetailPopup.show(getChildFragmentManager(), parentCustomer);
                    }
                });

                // setup child custom fields
                Map<String, String> customFieldsForDescription = customer.getCustomFieldsForDescription();

                // Only a non-null empty map hides the child line; otherwise CustomerAttributes
                // builds the text shown in it.
                if (customFieldsForDescription != null && customFieldsForDescription.isEmpty()) {
                    mChildLayout.setVisibility(View.GONE);
                } else {
                    mChildLayout.setVisibility(View.VISIBLE);

                    CustomerAttributes customerAttributes = new CustomerAttributes(customFieldsForDescription);
                    String customFieldsDescription = customerAttributes.getDescription();

                    mChildTextView.setText(customFieldsDescription);
                }
            }
        } else {
            // Without a customer the customer section and alerts are hidden; other
            // customer-related views keep their previous state.
            mCustomerInfoLayout.setVisibility(View.GONE);
            mAlertsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Appends the addons row to the parameters layout. Its add button reaches showAddons only
     * through PincodeDialog.runActionWithPermission for the current user, whose success callback
     * opens the picker; the button is hidden once the booking is checked out.
     */
    private void invalidateAddonsDescription(final DBBooking booking) {
        String addonsDescription = booking.getAddonsDescription(false);

        View addonsLayout = LayoutInflater.from(getActivity()).inflate(R.layout.item_booking_addons, null);
        TextView addonsDescriptionTextView = addonsLayout.findViewById(R.id.addons_label);
        Button addAddonButton = addonsLayout.findViewById(R.id.add_addon_button);
        if (addAddonButton != null) {
            addAddonButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final DBEmployee currentUser = DBEmployee.getCurrentUser();
                    PincodeDialog.runActionWithPermission(
                            currentUser, 397,
                            R.string.enter_managers_pincode_to_add_addon,
                            R.string.user_has_no_permissions_for_add_addon,
                            new Callback<DBEmployee>() {
                                @Override
                                public void onSuccess(DBEmployee employee) {
                                    showAddons(booking);
                                }
                            }, getFragmentManager());
                }
            });
            boolean isCheckedOut = booking.getStatus() == DBBooking.BookingStatus.CheckedOut;
            addAddonButton.setVisibility(isCheckedOut ? View.GONE : View.VISIBLE);
        }

        // An empty description hides the label, but the row and its add button are still added.
        addonsDescriptionTextView.setVisibility(TextUtils.isEmpty(addonsDescription) ? View.GONE : View.VISIBLE);
        addonsDescriptionTextView.setText(addonsDescription);

        //Adding view with addons description
        mBookingParametersLayout.addView(addonsLayout);
    }

    /**
     * Syncs the customer's alerts and redraws them on success; errors are reported through
     * ICAlertDialog, and the alerts progress view is handed to ProgressCallback around the sync.
     */
    private void requestAlertsUpdate(final DBCustomer customer) {
        Callback<Unit> callback = new Callback<Unit>() {
            @Override
            public void onSuccess(Unit unit) {
                invalidateAlerts(customer);
            }

            @Override
            public void onError(Exception error) {
                ICAlertDialog.reportException(error);
            }
        };

        ProgressCallback<Unit> progressCallback = new ProgressCallback<>(callback, mAlertsProgress);
        CustomerNotesSyncManager.Companion.syncCustomerAlerts(customer, progressCallback);
    }

    /**
     * The shared customer notes sync manager is stopped when the popup is destroyed, after
     * requestAlertsUpdate may have started an alert sync through it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        CustomerNotesSyncManager.Companion.getCustomerNotesSyncManager().stop();
    }

    /**
     * Rebuilds the alert lines for the customer as of the booking start date. Each alert adds a
     * type line followed by one "- field" line per field, all in the warning color. It runs from
     * invalidateView, after a successful alert sync and on note-change broadcasts.
     */
    private void invalidateAlerts(final DBCustomer customer) {
        DBBooking booking = getBooking();
        DBCompany company = DBCompany.currentCompany();

        // A missing layout, customer, booking, start date or company leaves the alerts untouched;
        // the layout is cleared only after these checks pass.
        if (mAlertsLayout == null || customer == null || booking == null || booking.startDate == null || company == null) {
            return;
        }

        mAlertsLayout.removeAllViews();

        List<DBCustomer.AlertInfo> alerts = customer.getAlerts(booking.startDate, true, true, true, false);

        if (alerts != null && !alerts.isEmpty()) {
            for (DBCustomer.AlertInfo alert : alerts) {
                TextView alertType = setupTextView();
                alertType.setText(alert.getAlertType());

                for (final String field : alert.getFields()) {
                    TextView alertTextView = setupTextView();
                    alertTextView.setText(String.format("- %s", field));

                    // A field mentioning Rabies is underlined through HTML and becomes tappable:
                    // the tap opens the parent notification prompt preset with a message built
                    // from the localized template, the customer's name and the company name.
                    if (field.contains("Rabies")) {
                        alertTextView.setText(Html.fromHtml(String.format("- %s", field.replace("Rabies", "<u>Rabies</u>"))));

                        final String message = String.format(LocalizationManager.getString(R.string.rabies_certificate_message), customer.fullName, company.name);

                        alertTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showPromptToNotifyMainCustomer(message);
                            }
                        });
                    }
                }
            }

            mAlertsLayout.setVisibility(alerts.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Creates one alert line and already adds it to mAlertsLayout, so callers only set its text.
     */
    private TextView setupTextView() {
        TextView textView = new TextView(getActivity());
        textView.setTextColor(getResources().getColor(R.color.ic_theme_default_warning_color));
        textView.setTextSize(16);
        // -1 for width and height is MATCH_PARENT.
        mAlertsLayout.addView(textView, -1, -1);

        return textView;
    }

    /**
     * Short form for resource titles: looks up the string, never forces empty values, and keeps
     * the default colors and font style.
     */
    private void addToBookingAttrsIfNotNullAndBlockTime(int titleRes, String attr, boolean isNeededForBlock, boolean isBlock) {
        addToBookingAttrsIfNotNullAndBlockTime(LocalizationManager.getString(titleRes), attr, false, isNeededForBlock, isBlock, null, null, null);
    }

    /**
     * Adds one title and value row to the parameters layout. A null or empty value skips the row
     * unless anyway is set, and a blocked booking skips rows not needed for blocks. Example: title
     * "Resource" with value "Room" gives "Resource:" above "Room"; a forced empty value gives
     * "Resource" with no colon and the value view hidden.
     */
    private void addToBookingAttrsIfNotNullAndBlockTime (String title, String attr, boolean anyway,
                                                         boolean isNeededForBlock, boolean isBlock,
                                                         Integer titleColor, Integer attrColor, Integer titleFontStyle) {
        if (!anyway && TextUtils.isEmpty(attr)) {
            return;
        }
        if (isBlock && !isNeededForBlock) {
            return;
        }

        View attributeView = LayoutInflater.from(getActivity()).inflate(R.layout.item_booking_attirute, null);

        TextView titleTextView = attributeView.findViewById(R.id.title_text_view);
        TextView attributeTextView = attributeView.findViewById(R.id.attribute_text_view);

        //Title
        titleTextView.setText(title + (TextUtils.isEmpty(attr) ? "" : ":"));

        // Null colors and style keep the layout's defaults; the short form always passes null.
        if (titleColor != null) {
            titleTextView.setTextColor(titleColor);
        }

        if (titleFontStyle != null) {
            titleTextView.setTypeface(null, titleFontStyle);
        }

        //Value
        attributeTextView.setVisibility(TextUtils.isEmpty(attr) ? View.GONE : View.VISIBLE);
        attributeTextView.setText(attr);

        if (attrColor != null) {
            attributeTextView.setTextColor(attrColor);
        }

        mBookingParametersLayout.addView(attributeView);
    }

    /**
     * Opens the addon attributes popup for the service and the booking's employee with this popup
     * as listener; it does nothing without a booking or service.
     */
    private void showDetailsForItem(DBProductService service) {
        DBBooking booking = getBooking();
        if (booking == null || service == null) {
            return;
        }
        AddonAttributesPopup.show(getChildFragmentManager(), service, booking.getEmployee(), this);
    }

    /**
     * Called by the attributes popup once an addon is configured; the result is saved the same way
     * as a direct pick.
     */
    @Override
    public void onAddonEditDone(ItemSelectionInfo selectedItem) {
        addAddons(selectedItem);
    }

    /**
     * Saves one addon row per unit of the selection, recomputes the booking's end from the addons'
     * service times, saves and uploads the booking, and broadcasts a change for every part. Those
     * broadcasts reach mBookingDataDidChangeReceiver, which re-renders this popup when the mobile
     * id matches.
     */
    private void addAddons(ItemSelectionInfo selectedItem) {
        final DBBooking booking = getBooking();
        if (booking == null) {
            return;
        }
        final DBProductService productService = selectedItem.getProductService();
        final DBEmployeeService employeeService = DBEmployeeService.findBy(productService, booking.getEmployee());

        // Price order: the selection's own price, else the product price with null as 0, and for a
        // service the employee's price when an employee service exists. Example: no selection
        // price, product 20, employee service 25 gives 25 for a service and 20 for a product.
        Double price = selectedItem.getPrice();
        if (price == null) {
            price = productService.price == null ? 0 : productService.price;
            if (productService.isService) {
                price = employeeService == null ? price : employeeService.price;
            }
        }

        // A null quantity means 1. The loop runs while i is at most the quantity, so 3 adds three
        // rows, 2.5 adds two and 0 adds none.
        double numberOfItems = selectedItem.getQuantity() == null ? 1 : selectedItem.getQuantity();
        for (int i = 1; i <= numberOfItems; i++) {
            DBBookingAddon bookingAddon = new DBBookingAddon();
            // Each row points at the booking by both id and mobileId and carries the price chosen
            // above.
            bookingAddon.bookingId = booking.id;
            bookingAddon.bookingMobileId = booking.mobileId;
            bookingAddon.productId = productService.id;
            bookingAddon.price = price;

            bookingAddon.saveWithRelations();
        }

        // The addon times are summed after the new rows are saved, and the current duration is
        // read before the booking is changed.
        int oldAddonDuration = 0;
        int oldDurationMinutes = booking.getServiceTimeDuration();
        Date startDate = booking.getStartDate();

        // Every addon on the booking adds the serviceTime of the employee service for its own
        // product. With three addons and a serviceTime of 15 each the total is 45.
        for (DBBookingAddon addon : booking.getAddons()) {
            DBProductService addonProduct = SyncableEntity.findById(DBProductService.class, addon.productId);
            DBEmployeeService addonService = addonProduct == null ? null : DBEmployeeService.findBy(addonProduct, booking.getEmployee());
            if (addonService != null && addonService.serviceTime != null) {
                oldAddonDuration += addonService.serviceTime;
            }
        }

        // Only the change against the stored addOnDuration is applied. Example: current duration
        // 60, stored addOnDuration 30 and a new sum of 45 give 60 + 15 = 75 minutes from the
        // start.
        int newDurationMinutes = (int) (oldDurationMinutes + (oldAddonDuration - booking.addOnDuration));

        // Storing the new sum means the next call applies only its own difference instead of
        // counting earlier addons twice.
        booking.addOnDuration = (long) oldAddonDuration;

        Date endDate = DateUtil.addMinutesToDate(startDate, newDurationMinutes);

        // The start stays as it was and only the end moves; both are passed as java.sql.Date built
        // from their millisecond times.
        booking.setTimeInterval(new java.sql.Date(startDate.getTime()), new java.sql.Date(endDate.getTime()));

        booking.markAsUpdated();
        booking.saveWithoutRelations();

        WalkInAndBookingSyncManager.uploadBookingChanges();

        // Every part of the booking gets its own change broadcast keyed by its mobile id.
        for (DBBooking part : booking.getAllParts()) {
            IntentBuilder.dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), part.mobileId).broadcast();
        }
    }

    /**
     * Redraws only the alerts when customer notes change; the rest of the view is left as it is.
     */
    private final BroadcastReceiver mNotesChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBBooking booking = getBooking();
            if (booking == null) {
                return;
            }

            DBCustomer customer = booking.getCustomer();
            invalidateAlerts(customer);
        }
    };

    /**
     * Re-renders only for the booking on display: a missing mobileId extra reads as 0 and is
     * ignored, and other bookings' ids are skipped.
     */
    private final BroadcastReceiver mBookingDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long bookingMobileId = intent.getLongExtra("mobileId", 0);
            if (bookingMobileId == 0) {
                return;
            }

            DBBooking booking = getBooking();
            if (booking != null && booking.mobileId == bookingMobileId) {
                invalidateView();
            }
        }
    };

    /**
     * Downloads fresh copies of all parts of the booking, broadcasts a change for each and, if the
     * view still exists, loads the booking again by id and re-renders. The spinner is stopped on
     * every outcome while the view exists.
     */
    private void reloadBooking() {
        final DBBooking booking = getBooking();

        if (booking == null) {
            stopAnimation(mReloadButton);
            return;
        }

        final List<DBBooking> parts = booking.getAllParts();

        // Ids come from every part, so the refresh covers the whole booking and not only the part
        // shown.
        List<Integer> bookingIds = new ArrayList<>();
        for (DBBooking bookingPart : parts) {
            bookingIds.add(bookingPart.id);
        }

        WalkInAndBookingSyncManager.refreshBookings(bookingIds, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The broadcasts are sent before the view check, so other listeners learn of the
                // refresh even if this popup has been closed meanwhile.
                for (DBBooking part : parts) {
                    IntentBuilder
                            .dataDidChange(SyncableEntity.getDataDidChangeEventName(DBBooking.class), part.mobileId)
                            .broadcast();
                }

                if (getView() == null) {
                    return;
                }

                // setBooking swaps in a freshly loaded object, so the view reflects the downloaded
                // data and not the old instance.
                setBooking(SyncableEntity.load(DBBooking.class, booking.getId()));

                stopAnimation(mReloadButton);
            }

            @Override
            public void onError(Exception exception) {
                if (getView() == null) {
                    return;
                }

                ICAlertDialog.reportException(exception);

                stopAnimation(mReloadButton);
            }
        });
    }

    /**
     * Downloads the booking's customer again and re-renders; the icon is stopped early when there
     * is no booking, the customer fails isValidSyncedCustomer, or family members report changes.
     */
    private void reloadParent() {
        DBBooking booking = getBooking();

        if (booking == null) {
            stopAnimation(mReloadParentButton);
            return;
        }

        final DBCustomer customer = booking.getCustomer();
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            stopAnimation(mReloadParentButton);
            return;
        }

        // When anyChangedFamilyMembers(false) is true the download is refused with an error toast.
        if (customer.anyChangedFamilyMembers(false)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.error_customer_is_updated));

            stopAnimation(mReloadParentButton);
            return;
        }

        Callback<Void> downloadCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Customer listeners are notified before the view check, as in reloadBooking.
                IntentBuilder
                        .dataDidChange(DBCustomer.class)
                        .broadcast();

                if (getView() == null) {
                    return;
                }

                invalidateView();

                stopAnimation(mReloadParentButton);
            }

            @Override
            public void onError(Exception exception) {
                if (getView() == null) {
                    return;
                }

                ICAlertDialog.reportException(exception);

                stopAnimation(mReloadParentButton);
            }
        };

        // Only the booking's customer id is requested.
        CustomerSyncManager.downloadCustomers(ImmutableList.of(customer.id), downloadCallback);
    }

    /**
     * Cancels whatever animation the button carries; a null button or one without an animation is
     * ignored.
     */
    private void stopAnimation(Button reloadButton) {
        if (reloadButton != null && reloadButton.getAnimation() != null) {
            reloadButton.getAnimation().cancel();
        }
    }

    /**
     * A full turn per second around a point slightly left of the view's centre, at constant speed
     * and repeating without end, so only stopAnimation ends it.
     */
    private RotateAnimation getRotateAnimation() {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.49f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(1000);
        rotate.setInterpolator(new LinearInterpolator());

        return rotate;
    }

    /**
     * Lists appointments of other family members at the booking's start time,
     * one line per appointment with the member's name and the booking status.
     */
    private String getFamilyAlert() {
        DBBooking booking = getBooking();

        if (booking == null) {
            return null;
        }

        DBCustomer customer = booking.getCustomer();

        if (customer == null) {
            return null;
        }

        // Appointments are looked up for the parent of the booking's customer, or the customer
        // itself when there is no parent, at the booking's start date.
        List<DBBooking> bookings = DBBooking.getFamilyAppointments(customer.getParentOrSelf(), booking.startDate, null);
        if (bookings == null || bookings.isEmpty()) {
            return null;
        }
        // Bookings are grouped by oneServiceUId: the shown booking's group is skipped and the
        // first booking met for each other group is kept. Example: groups A (shown), B, B and C
        // give two lines, for B and C.
        Map<String, DBBooking> uniqueBookings = new HashMap<>();
        for (DBBooking b : bookings) {
            if (b.oneServiceUId.equals(booking.oneServiceUId)) {
                continue;
            }
            if (!uniqueBookings.containsKey(b.oneServiceUId)) {
                uniqueBookings.put(b.oneServiceUId, b);
            }
        }
        if (uniqueBookings.isEmpty()) {
            return null;
        }

        // Line order follows HashMap iteration, not the order returned by getFamilyAppointments.
        final List<DBBooking> bookingList = new ArrayList<>(uniqueBookings.values());
        final List<String> result = new ArrayList<>();
        for (DBBooking b : bookingList) {
            DBCustomer currentCustomer = b.getCustomer();
            if (currentCustomer == null) {
                continue;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(currentCustomer.fullName);
            // Only members with a parent get their custom field description; each line ends with
            // the status in upper case, as in "Name - description - STATUS".
            if (currentCustomer.getParentCustomer() != null) {
                Map<String, String> customFieldsForDescription = currentCustomer.getCustomFieldsForDescription();
                if (customFieldsForDescription != null && !customFieldsForDescription.isEmpty()) {
                    String customFieldsAttributes = String.format(" - %s", new CustomerAttributes(customFieldsForDescription).getDescription());
                    builder.append(customFieldsAttributes);
                }
            }
            builder.append(String.format(" - %s", b.getStatus().toString().toUpperCase()));
            result.add(builder.toString());
        }

        // The lines are joined with newlines into the text shown in the family alert view.
        return ListHelper.join(result, "\n");
    }

    @Override
    protected float getDisplayHeightPercent() {
        // Height fraction handed to the base class; the width override below returns the same 0.7.
        return 0.7f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }
}
