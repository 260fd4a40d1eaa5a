/*
 * Prints the start-of-service slip for a walk-in check-in through a printable popup, delegating
 * the slip's content to an embedded WalkInStartServiceFragment. The static entry point does
 * nothing unless there is a current walk-in with service receipt printing turned on. It shows an
 * error toast when no fragment manager is given, and otherwise builds the dialog with the check-in
 * and receipt-print settings and shows it. The dialog holds the check-in and hands it to the inner
 * fragment during setup.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn.StartServiceReceipt;

import android.app.FragmentManager;
import android.view.View;

import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;

public class WalkInStartServiceReceiptDialog extends PrintablePopupFragment {

        @Override
        protected PrintableFormFragment getPrintableFragment() {
            return mStartServiceFragment;
        }

        /**
         * Created along with the dialog, so getPrintableFragment never returns null.
         */
        private final WalkInStartServiceFragment mStartServiceFragment = new WalkInStartServiceFragment();

        private DBWalkInCustomer mCheckIn;

        public static void printCheckInServiceReceipt(DBWalkInCustomer checkIn, FragmentManager fragmentManager) {
            DBWalkIn walkIn = DBWalkIn.currentWalkIn();
            if (walkIn == null || !walkIn.printServiceReceipt) {
                return;
            }
            ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.START_SERVICE_SLIP);

            if (fragmentManager == null) {
                ICAlertDialog.toastError("Error: unable to send service receipt to printer");
                return;
            }

            WalkInStartServiceReceiptDialog receiptDialog = new WalkInStartServiceReceiptDialog();
            // Check-in and settings are set before show so they are in place when setup runs.
            receiptDialog.setCheckIn(checkIn);
            receiptDialog.setReceiptSettings(settings);
            receiptDialog.show(fragmentManager, "walkInStartServicePrintReceipt");
        }

        public void setCheckIn(DBWalkInCustomer checkIn) {
            mCheckIn = checkIn;
        }

        @Override
        protected void performAdditionalSetup(View contentView) {
            // Passes the stored check-in on to the inner fragment. Until this runs, the inner
            // fragment has no check-in and draws nothing.
            mStartServiceFragment.setCheckIn(mCheckIn);
        }

    }
