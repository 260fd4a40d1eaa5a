/*
 * Runs a fingerprint enrollment dialog. When initReader runs, a background thread opens the reader
 * and keeps capturing until it has an ANSI 378 template. It builds that template through the SDK's
 * multi-capture enrollment, fed by EnrollmentCallback, or from a single capture when
 * mRequireHeightQuality is false. When uniqueness is required, the new template is matched against
 * templates loaded for other employees and rejected on a match. An accepted template is passed
 * through CryptographyManager, the dialog closes, and the listener's onSuccess receives the
 * resulting string. The worker thread and UI share mShouldCapture, mSubtitleText and
 * mEnrollmentFmd, and every view change is posted to mHandler.
 */
package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import android.content.DialogInterface;
import android.util.Log;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Locale;

public class EnrollFingerprintPopupFragment extends FingerprintReaderPopupFragment {
    /**
     * Callbacks for the host: onSuccess carries the encoded template string, and onDismiss fires
     * whenever the dialog closes.
     */
    public interface EventListener {
        void onSuccess(String fmdData);
        void onDismiss();
    }
    
    private EventListener mEventListener;
    private DBEmployee mEmployee;
    /**
     * Last template built by the capture thread; whether it is null decides if an attempt
     * succeeded.
     */
    private Fmd mEnrollmentFmd;
    /**
     * When true, initReader loads existing templates first so each new template can be matched
     * against them.
     */
    private boolean mRequireUniqueFingerprint;
    /**
     * Defaults to true, which selects the multi-capture enrollment path; false builds the template
     * from one capture.
     */
    private boolean mRequireHeightQuality = true;

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void setRequireUniqueFingerprint(boolean requireUniqueFingerprint) {
        mRequireUniqueFingerprint = requireUniqueFingerprint;
    }
    
    public void setRequireHeightQuality(boolean requireHeightQuality) {
        mRequireHeightQuality = requireHeightQuality;
    }

    @Override
    protected String getEmployeesSelection() {
        // Narrows the base selection to rows whose mobileId differs from the enrolled employee's,
        // leaving that employee out. mEmployee must be set before this runs or the dereference
        // throws.
        return super.getEmployeesSelection() + String.format(Locale.US, " AND mobileId != %d", mEmployee.mobileId);
    }

    @Override
    protected void initReader() throws UareUException {
        // Templates are loaded before the reader opens and the thread starts, so mFmds is ready
        // for the first Identify call.
        if (mRequireUniqueFingerprint) {
            loadEmployeesFmds();
        }
        mReader.Open(Reader.Priority.EXCLUSIVE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set on the worker thread itself; clearing it stops both this loop and the retry
                // loop inside EnrollmentCallback.GetFmd.
                mShouldCapture = true;

                Engine engine = UareUGlobal.GetEngine();
                while(mShouldCapture) {
                    try {
                        if (mRequireHeightQuality) {
                            // A fresh callback per attempt reads the reader's first resolution at
                            // construction. CreateEnrollmentFmd pulls captures from it through
                            // GetFmd until it can build the template.
                            EnrollmentCallback enrollmentCallback = new EnrollmentCallback(mReader, engine);
                            mEnrollmentFmd = engine.CreateEnrollmentFmd(Fmd.Format.ANSI_378_2004, enrollmentCallback);
                        } else {
                            // Captures one image at the first supported resolution. A missing
                            // image reports failure and restarts the loop before mEnrollmentFmd is
                            // checked.
                            int firstDPI = FingerprintManager.GetFirstDPI(mReader);
                            Reader.CaptureResult captureResult = mReader.Capture(Fid.Format.ANSI_381_2004, DefaultImageProcessing, firstDPI, -1);
                            if (captureResult != null && captureResult.image != null) {
                                mEnrollmentFmd = engine.CreateFmd(captureResult.image, Fmd.Format.ANSI_378_2004);
                            } else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFingerprintState(false);
                                    }
                                });
                                continue;
                            }
                        }

                        // Success here only means a template exists; a duplicate match below still
                        // keeps the loop running.
                        final boolean success = mEnrollmentFmd != null;
                        mSubtitleText = success ? LocalizationManager.getString(R.string.fingerping_scanned_successfully) : LocalizationManager.getString(R.string.fingerprint_scan_failed);

                        if (success) {
                            Engine.Candidate[] candidates = null;
                            if (mFmds != null && mFmds.length > 0) {
                                // Asks for at most one candidate among all loaded templates, at
                                // threshold 100000 with view index 0. It is skipped when
                                // uniqueness is off or nothing was loaded, which leaves candidates
                                // null.
                                candidates = engine.Identify(mEnrollmentFmd, 0, mFmds, 100000, 1);
                            }
                            if (candidates != null && candidates.length > 0) {
                                // A match rejects the template: only the subtitle changes, and the
                                // loop captures again.
                                mSubtitleText = LocalizationManager.getString(R.string.similiar_fingerpint_was_already_assigned);
                            } else {
                                final String fingerprintData = CryptographyManager.aes256EncryptToBase64(mEnrollmentFmd.getData(), "FINGERPRINT_ENCRYPTION_KEY_PLACEHOLDER");
                                // Clearing the flag before dismiss ends the while loop after this
                                // pass, so no new capture starts once the dialog is closing.
                                mShouldCapture = false;
                                dismiss();

                                // The listener is invoked on the handler's thread rather than on
                                // the capture thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mEventListener != null) {
                                            mEventListener.onSuccess(fingerprintData);
                                        }
                                    }
                                });
                            }
                        }
                        // Runs after every attempt that threw nothing, including the successful
                        // one; invalidateView returns early once the dialog has no view.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                invalidateView();
                                showFingerprintState(success);
                            }
                        });
                    } catch (Exception e) {
                        // Any capture or engine exception is only logged, and the loop goes on
                        // while mShouldCapture is true.
                        Log.w("Fingerprint reader:", "error during capture");
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Notifies the listener on every dismissal, including the one issued after a successful
        // enrollment, so both callbacks fire then.
        super.onDismiss(dialog);

        if (mEventListener != null) {
            mEventListener.onDismiss();
        }
    }

    @Override
    protected void invalidateView() {
        if(getView() == null) return;

        super.invalidateView();

        if(mEmployee != null) {
            // The title is rebuilt from the employee's fullName each time the view is refreshed.
            mTitleTextView.setText(String.format("%s fingerprint enrollment", mEmployee.fullName));
        }
    }

    /**
     * Supplies images to the SDK's enrollment process; each GetFmd call returns one pre-enrollment
     * template built from a fresh capture.
     */
    public class EnrollmentCallback extends Thread implements Engine.EnrollmentCallback {

        private final Reader mReader;
        private final Engine mEngine;
        /**
         * Read once per callback from the first entry of the reader's resolutions.
         */
        private final int mDPI;

        public EnrollmentCallback(Reader reader, Engine engine) {
            this.mReader = reader;
            this.mEngine = engine;
            this.mDPI = FingerprintManager.GetFirstDPI(this.mReader);
        }

        @Override
        public Engine.PreEnrollmentFmd GetFmd(Fmd.Format format) {
            Engine.PreEnrollmentFmd result = null;
            Reader.CaptureResult captureResult = null;
            // Retries until a capture yields an image and feature extraction succeeds, or until
            // mShouldCapture is cleared.
            while(mShouldCapture) {
                try {
                    captureResult = mReader.Capture(Fid.Format.ANSI_381_2004, DefaultImageProcessing, mDPI, -1);
                } catch (Exception e) {
                    Log.w("Fingerprint reader:", "error during capture: " + e.toString());
                }

                // A null result or null image posts a failed state and retries.
                if(captureResult == null || captureResult.image == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showFingerprintState(false);
                        }
                    });
                    continue;
                }

                try {
                    // extract features
                    Engine.PreEnrollmentFmd preEnrollmentFmd = new Engine.PreEnrollmentFmd();
                    preEnrollmentFmd.fmd = mEngine.CreateFmd(captureResult.image, Fmd.Format.ANSI_378_2004);
                    // Every capture is tagged with view index 0.
                    preEnrollmentFmd.view_index = 0;
                    result = preEnrollmentFmd;
                    break;
                } catch (Exception e) {
                    Log.w("Fingerprint reader:", "Engine error: " + e.toString());
                }
            }

            // Runs after the loop whether or not a template was made. When capture was stopped,
            // result stays null, yet the UI still shows the success state and the prompt to place
            // the same finger again.
            mSubtitleText = LocalizationManager.getString(R.string.confinue_to_place_same_finger);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showFingerprintState(true);
                    invalidateView();
                }
            });

            return result;
        }
    }
}
