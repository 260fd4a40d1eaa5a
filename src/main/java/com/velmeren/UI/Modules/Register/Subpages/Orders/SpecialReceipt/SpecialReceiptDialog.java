/*
 * Shows a printable popup that renders a product's special receipt text and sends it to printers.
 * The static renderAndPrintReceipt builds the dialog with a product, print-mode receipt settings
 * and a printer list, then shows it. The base popup gets its content from getPrintableFragment and
 * its progress text from getLoadingText. The product service waits in this dialog until
 * performAdditionalSetup passes it to the inner fragment, so setProductService must be called
 * before that hook runs.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt;

import android.app.FragmentManager;
import android.view.View;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.UI.Shared.Components.PrintablePopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.HashSet;

public class SpecialReceiptDialog extends PrintablePopupFragment {
    protected final SpecialReceiptFragment mSpecialReceiptFragment;
    private DBProductService mProductService;

    public SpecialReceiptDialog() {
        super();

        // The fragment comes from an overridable factory so subclasses can supply another receipt
        // fragment. Because it is called from this constructor, an override runs before the
        // subclass's own field initializers.
        mSpecialReceiptFragment = createSpecialReceiptFragment();
    }

    public void setProductService(DBProductService service) {
        mProductService = service;
    }

    protected SpecialReceiptFragment createSpecialReceiptFragment() {
        return new SpecialReceiptFragment();
    }

    @Override
    protected String getLoadingText() {
        // A print index above 0 picks the numbered message, e.g. 2 formats the numbered text with
        // 2. With 0 or less the plain message is used and String.format ignores the extra
        // argument.
        int printIndex = mSettings.getPrintIndex();
        return String.format(LocalizationManager.getString(printIndex > 0 ? R.string.sending_to_printer_special_receipt_number : R.string.sending_to_printer_special_receipt), printIndex);
    }

    @Override
    protected PrintableFormFragment getPrintableFragment() {
        return mSpecialReceiptFragment;
    }

    @Override
    protected void performAdditionalSetup(View contentView) {
        mSpecialReceiptFragment.setProductService(mProductService);
    }


    public static void renderAndPrintReceipt(DBProductService productService, FragmentManager fragmentManager, HashSet<Printer> printers, int printIndex) {
        final SpecialReceiptDialog fragment = new SpecialReceiptDialog();
        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT);
        settings.setPrintIndex(printIndex);

        fragment.setProductService(productService);
        fragment.setReceiptSettings(settings);
        // The set is copied into a list in HashSet iteration order, so printers are not handled in
        // any fixed order.
        fragment.setPrinters(new ArrayList<>(printers));

        // The tag carries the print index, e.g. index 3 gives "specialReceiptPrintReceipt_3", so
        // each copy of the receipt gets its own tag.
        fragment.show(fragmentManager, String.format("specialReceiptPrintReceipt_%s", printIndex));
    }
}
