/*
 * Base form for creating or editing a booking; concrete screens supply formToModel, modelToForm
 * and getSelectedStartDate. onCreate installs cancel and done navigation buttons that only report
 * to the host listener, and it looks up the booking note type that checkIfAppointmentsIsValid
 * requires. validateBooking runs its completion only after field checks and appointment checks
 * pass, which may first need a user confirmation or a permission pincode. saveChanges writes every
 * entity returned by formToModel in one database transaction and then requests a booking upload.
 * setBooking and setAddonsList refill the form immediately when the view already exists.
 */
package com.velmeren.UI.Modules.Booking.New;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Date;
import java.util.List;

public abstract class BaseNewBookingFragment extends FormFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onAppointmentPriceChanged(double totalPrice, AppointmentFragment appointmentFragment);
        void onCancelButtonPressed(BaseNewBookingFragment fragment);
        void onDoneButtonPressed(BaseNewBookingFragment fragment);
        void onBookMoreButtonPressed(BaseNewBookingFragment fragment);
    }

    /**
     * The model the form edits. It is null until setBooking is called, and validateBooking refuses
     * to go on while it is null.
     */
    private DBBooking mBooking;
    private List<DBBookingAddon> addonsList;
    private DBCustomerNoteType mBookingNoteType;
    /**
     * Entities from the latest saveChanges, for the host to read back; null before the first save.
     * It is assigned before the transaction starts, so it holds the list even when saving fails.
     */
    private List<SyncableEntity> mSavedEntities;

    public List<DBBookingAddon> getAddonsList() {
        return this.addonsList;
    }

    public void setAddonsList(List<DBBookingAddon> items) {
        this.addonsList = items;

        // Before the view exists the value is only stored, so a subclass must call modelToForm
        // when it builds its view, as BlockTimeFragment does.
        if (getView() != null) {
            modelToForm();
        }
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    public void setBooking(DBBooking booking) {
        this.mBooking = booking;

        if (getView() != null) {
            modelToForm();
        }
    }

    protected DBCustomerNoteType getBookingNoteType() {
        return mBookingNoteType;
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    public List<SyncableEntity> getSavedEntities() {
        return mSavedEntities;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style attributes give the two buttons their cancel and done appearance; each click
        // only forwards to the matching notify method.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyListenerAboutCancel();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyListenerAboutDone();
            }
        });

        getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        getNavigationItem().setLeftButton(cancelButton);
        getNavigationItem().setRightButton(doneButton);

        // The note type is only looked up here, so if it is missing at creation time it stays null
        // for this instance.
        mBookingNoteType = DBCustomerNoteType.getBookingNoteType();
    }

    public abstract Date getSelectedStartDate();

    public abstract List<SyncableEntity> formToModel();
    protected abstract void modelToForm();

    /**
     * Subclasses may override this to add checks. Returning false makes validateBooking show a
     * warning the user can confirm, and validateBooking also handles a thrown
     * BookingValidationException or any other exception. This base version only requires the note
     * type.
     */
    public boolean checkIfAppointmentsIsValid() throws Exception {
        if (getBookingNoteType() == null) {
            throw new Exception("Failed to find 'Booking' note type.\nMake sure that data is synced with the server.");
        }

        return true;
    }

    protected void onError(int stringResId) {
        ICAlertDialog.error(stringResId);
    }

    protected void notifyListenerAboutCancel() {
        if (getListener() != null) {
            getListener().onCancelButtonPressed(this);
        }
    }

    protected void notifyListenerAboutDone() {
        if (getListener() != null) {
            getListener().onDoneButtonPressed(this);
        }
    }

    protected void notifyListenerAboutBookMore() {
        if(getListener() != null) {
            getListener().onBookMoreButtonPressed(this);
        }
    }

    public void validateBooking(final Runnable completion) {
        // The checks run in order: field values first, then the presence of a booking, then the
        // appointment checks. Each failure returns without running completion.
        if (!validateItemValues()) {
            return;
        }

        if (getBooking() == null) {
            LogManager.log("Cannot save appointment. Booking is empty.");
            ICAlertDialog.toastError("Cannot save appointment. Booking is empty.");
            return;
        }

        try {
            // A false result means the appointment is allowed but questionable: completion runs
            // only if the user presses OK on the warning, and Cancel drops the save.
            if (!checkIfAppointmentsIsValid()) {
                String warningText = LocalizationManager.getString(R.string.booking_appointment_creation_warning);
                ICAlertDialog.alert(LocaleHelper.WARNING, warningText, R.string.app_general_cancel, R.string.app_general_ok, null, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.run();
                    }
                }, null).show();
                return;
            }
            completion.run();
        } catch (AppointmentFragment.BookingValidationException e) {
            // The validation message is shown with Cancel and OK. If the exception reports that
            // the employee is not working, OK asks PincodeDialog for the unscheduled-employee save
            // permission and runs completion only from its onSuccess. Otherwise OK runs completion
            // directly.
            ICAlertDialog.alert(LocaleHelper.WARNING, e.getMessage(), R.string.app_general_cancel, R.string.app_general_ok, null, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!e.isEmployeeWorking()) {
                        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), DBAccessPermissionRules.SAVE_APPOINTMENT_WITH_NOT_SCHEDULED_EMPLOYEE, R.string.enter_managers_pincode_to_save_appt_with_not_scheduled_employee,
                                R.string.user_has_no_permissions_to_save_appt_with_not_scheduled_employee, new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee employee) {
                                completion.run();
                            }
                        }, getFragmentManager());
                    } else {
                        completion.run();
                    }
                }
            }, null).show();
        } catch (Exception e) {
            // Any other exception, including the missing note type, is shown as an error, and
            // completion does not run.
            ICAlertDialog.error(e.getMessage());
        }
    }

    public void saveChanges() {
        // formToModel runs before the transaction begins, so reading the form and changing the
        // models happen outside it.
        mSavedEntities = formToModel();

        ActiveAndroid.beginTransaction();

        try {
            for (SyncableEntity syncableEntity : mSavedEntities) {
                // Walk-in customers are saved through saveAndNotifyChanges; every other entity is
                // saved with saveWithRelations.
                if (syncableEntity instanceof DBWalkInCustomer) {
                    ((DBWalkInCustomer) syncableEntity).saveAndNotifyChanges();
                } else {
                    syncableEntity.saveWithRelations();
                }
            }

            // Reached only when every save has succeeded; without this call, endTransaction rolls
            // all of the writes back.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            ICAlertDialog.error(e.getMessage());
            // On failure the error is shown and the upload is skipped. The finally block still
            // ends the transaction, which rolls back any partial writes.
            return;
        } finally {
            ActiveAndroid.endTransaction();
        }

        // An upload is requested only after the transaction has committed.
        WalkInAndBookingSyncManager.uploadBookingChanges();
    }
}
