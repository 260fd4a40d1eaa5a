/*
 * Reuses the camera base class to launch a ZXing scan from the host fragment. The decoded text
 * goes through the same callback used for photos, with a null bitmap and the barcode in the path
 * argument.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public class BarcodeScanner extends FranposCamera {

    public BarcodeScanner(Context context, Fragment fragment, CameraCallback callback) {
        super(context, fragment, callback);
    }

    public void scanBarcode(Context context) {

        int cameraId = getAvailableCameraId(context);

        // Without any usable camera the scan does nothing and no result ever arrives.
        if (cameraId == NO_CAMERA) {
            return;
        }

        try {
            IntentIntegrator integrator = IntentIntegrator.forFragment(mFragment);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            integrator.setPrompt(LocalizationManager.getString(R.string.scan_barcode));
            integrator.setCameraId(cameraId);
            // The camera used is the back one when present, as chosen by getAvailableCameraId.
            integrator.setBeepEnabled(false);
            integrator.initiateScan();
        } catch (Exception e) {
            LogManager.log("Error opening camera: " + e.getMessage());
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class runs first so photo and crop results are still handled; the scan result
        // is then checked separately under ZXing's own request code.
        super.handleActivityResult(requestCode, resultCode, data);

        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null && result.getContents() != null) {
                String barcode = result.getContents();
                mCallback.onPhotoTaken(null, barcode);
            } else {
                LogManager.log("The user canceled the scan or something went wrong");
            }
        }
    }
}
