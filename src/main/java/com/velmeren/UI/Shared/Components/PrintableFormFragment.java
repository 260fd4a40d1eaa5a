/*
 * Form fragment that turns its printable view into a bitmap and sends it to printers. In print
 * mode, taken from the receipt settings' render mode, it waits for the first global layout,
 * removes the listener and prints. printReceipts resolves the printers and starts one async
 * screenshot per printer, each printing its image when done. It then closes the screen through the
 * navigation cancel button.
 */
package com.velmeren.UI.Shared.Components;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PrintableFormFragment extends FormFragment {
	/**
	 * isPrintMode reads this in onViewCreated, so settings must be set before the view is created
	 * to take effect.
	 */
	protected ReceiptSettings mSettings = new ReceiptSettings();
	protected List<Printer> mPrinters = null;

	public ReceiptSettings getReceiptSettings() {
		return mSettings;
	}

	protected abstract View getPrintableView();

	public void setReceiptSettings(ReceiptSettings settings) {
		mSettings = settings;
	}

	public List<Printer> getPrinters() {
		// With no list set, each call returns a new empty list, so additions to it are not kept. A
		// list that was set is returned as is, so preparePrinters may add the default printer to
		// it.
		return (mPrinters == null) ? new ArrayList<Printer>() : mPrinters;
	}

	public void setPrinters(List<Printer> printers) {
		mPrinters = printers;
	}

	protected boolean isPrintMode() {
		return ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
	}

	/**
	 * Returns null, after a toast, when there is nothing to print or no printer. Otherwise it
	 * returns a non-empty list. For example, an empty list with a default printer available
	 * becomes a list of just that printer.
	 */
	protected List<Printer> preparePrinters() {
		if (getPrintableView() == null) {
			ICAlertDialog.toastError("Error: failed to generate printable receipt");
			return null;
		}

		List<Printer> printers = getPrinters();
		if (printers.isEmpty()) {
			Printer defaultPrinter = DeviceManager.getDefaultPrinter();
			if (defaultPrinter != null) {
				printers.add(defaultPrinter);
			} else {
				ICAlertDialog.toastError(R.string.no_default_printer);
				return null;
			}
		}

		return printers;
	}

	protected void dismiss() {
        Button cancelButton = getNavigationItem().getLeftButton();
        if (cancelButton != null) {
            cancelButton.performClick();
        }
	}

	public void printReceipts() {
		List<Printer> printers = preparePrinters();
		if (printers == null) {
			// The screen is closed even when printing cannot start.
			dismiss();
			return;
		}

		final View printableViewImage = getPrintableView();

		for (final Printer printer : printers) {
            ReceiptPrinting.ImageGenerationCompletion completion = new ReceiptPrinting.ImageGenerationCompletion() {
                @Override
                public void onCompletion(Bitmap receiptBitmap) {
                    printer.printImage(receiptBitmap, false);
                }
            };

			// The overload is picked by runtime type, with ListView and Form checked before the
			// plain View case.
			if (printableViewImage instanceof ListView) {
				ReceiptPrinting.createScreenshotAsync((ListView)printableViewImage, printer, completion);
			} else if (printableViewImage instanceof Form) {
				ReceiptPrinting.createScreenshotAsync((Form)printableViewImage, printer, completion);
			} else {
				ReceiptPrinting.createScreenshotAsync(printableViewImage, printer, completion);
			}
		}

		// Runs as soon as the screenshots are started, without waiting for them to finish.
		dismiss();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (isPrintMode()) {
			// Printing waits for layout so the view has its size. The listener removes itself on
			// its first call, so printing happens once.
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					View view = getView();
					// The fragment's view may already be gone when layout fires.
					if (view == null) {
						return;
					}

					ViewTreeObserver observer = getView().getViewTreeObserver();
					if (observer.isAlive()) {
						observer.removeOnGlobalLayoutListener(this);
					}

					printReceipts();
				}
			});
		}
	}
}
