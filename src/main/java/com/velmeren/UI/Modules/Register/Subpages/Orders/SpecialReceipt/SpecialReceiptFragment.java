/*
 * Displays a product's special receipt text in a layout and prints that view as an image on each
 * prepared printer. invalidateView fills the text and is called both when a product service is set
 * and once the view exists. Because of this the two can happen in either order, and whichever
 * comes last fills the text. printReceipts starts one asynchronous screenshot per printer and then
 * dismisses.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.SpecialReceipt;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;

import java.util.List;

public class SpecialReceiptFragment extends PrintableFormFragment {
    private DBProductService mProductService;

    private TextView mSpecialReceiptTextView;
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    @Override
    protected View getPrintableView() {
        // The whole fragment view is what gets captured for printing, not only the text view.
        return getView();
    }

    @Override
    public void printReceipts() {
        List<Printer> printers = preparePrinters();

        if(printers == null) {
            dismiss();
            return;
        }

        DBDeviceInfo.logMemoryInfo();

        // Each printer gets its own screenshot request because createScreenshotAsync takes the
        // printer. The final local lets each completion send its image to the printer it was
        // requested for.
        for (int i = 0; i < printers.size(); i++) {
            final Printer printer = printers.get(i);
            ReceiptPrinting.ImageGenerationCompletion completion = new ReceiptPrinting.ImageGenerationCompletion() {
                @Override
                public void onCompletion(Bitmap printImage) {
                    printer.printImage(printImage, false);
                }
            };
            ReceiptPrinting.createScreenshotAsync(getView(), printer, completion);
        }

        // Dismissal happens as soon as every capture request has been started, without waiting for
        // any completion.
        dismiss();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // The text view is cached here, and invalidateView relies on it being set whenever
        // getView() is non-null.
        mSpecialReceiptTextView = (TextView) view.findViewById(R.id.specialReceiptTextView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    protected void invalidateView() {
        // Before onCreateView there is no view to fill. onViewCreated calls this again later.
        if (getView() == null) return;

        if (mProductService == null) return;

        mSpecialReceiptTextView.setText(mProductService.specialReceiptText);
    }

    /**
     * An override must point to a layout containing specialReceiptTextView. Otherwise findViewById
     * returns null and setText fails in invalidateView.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_special_receipt;
    }
}
