/*
 * Static helpers that gate fingerprint features on a setting, find readers through the UareU SDK,
 * and build the identify and enroll dialogs. Each dialog gets its options set before show is
 * called.
 */
package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import android.app.FragmentManager;
import android.content.Context;

import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Settings;

public class FingerprintManager {

    public static boolean isFingerprintScanEnabled() {
        return Settings.getBool(Settings.FINGERPRINT_SCAN_ENABLED);
    }

    public static boolean isDeviceCompatibleWithReader() {
        // Returns false unconditionally as written.
        return false;
    }

    public static ReaderCollection getReaders(Context context) throws UareUException {
        ReaderCollection readers = UareUGlobal.GetReaderCollection(context);
        // GetReaders refreshes the collection's list of attached readers before the collection is
        // returned.
        readers.GetReaders();
        return readers;
    }

    public static int GetFirstDPI(Reader reader) {
        // Takes the first entry of the reader's resolution list; an empty list throws
        // ArrayIndexOutOfBoundsException. Both enrollment paths capture at this resolution.
        return reader.GetCapabilities().resolutions[0];
    }

    public static void showIdentifyPopup(FragmentManager fragmentManager, IdentifyFingerprintPopupFragment.EventListener eventListener) {
        IdentifyFingerprintPopupFragment popupFragment = new IdentifyFingerprintPopupFragment();
        popupFragment.setEventListener(eventListener);

        // The class name serves as the fragment tag.
        popupFragment.show(fragmentManager, IdentifyFingerprintPopupFragment.class.getName());
    }


    public static void showEnrollPopup(FragmentManager fragmentManager, DBEmployee employee, boolean requireUniqueFingerprint, boolean requireHeightQuality, EnrollFingerprintPopupFragment.EventListener eventListener) {
        EnrollFingerprintPopupFragment popupFragment = new EnrollFingerprintPopupFragment();
        // The employee, options and listener are all set before show, so they are in place once
        // the dialog starts its reader.
        popupFragment.setEmployee(employee);
        popupFragment.setRequireUniqueFingerprint(requireUniqueFingerprint);
        popupFragment.setRequireHeightQuality(requireHeightQuality);
        popupFragment.setEventListener(eventListener);

        popupFragment.show(fragmentManager, EnrollFingerprintPopupFragment.class.getName());
    }
}
