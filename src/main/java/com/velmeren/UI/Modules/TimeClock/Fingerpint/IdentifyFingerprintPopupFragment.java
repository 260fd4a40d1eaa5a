/*
 * Identifies which enrolled employee touched the reader. initReader loads the stored templates,
 * opens the reader exclusively and starts a background loop that captures an image, converts it to
 * an ANSI 378 template and asks the engine for the single best match within MATCH_THRESHOLD. Empty
 * captures and misses flash the error color and keep looping, while a capture exception ends the
 * loop with a failure message. On a match the loop stops, the employee is looked up through the
 * parallel mobile id array, the listener is told on the main thread, and the popup is dismissed
 * when a listener is set.
 */
package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import com.digitalpersona.uareu.Engine;
import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Fmd;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class IdentifyFingerprintPopupFragment extends FingerprintReaderPopupFragment {

    /**
     * Receives the matched employee on the main thread.
     */
    private EventListener mEventListener;

    public EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }


    @Override
    protected void initReader() throws UareUException {
        // Templates are reloaded each time initReader runs, so newly enrolled employees are
        // included.
        loadEmployeesFmds();
        // With nothing enrolled, the popup closes before the reader is ever opened.
        if (mFmds == null || mFmds.length == 0) {
            ICAlertDialog.toastError(R.string.no_enrollde_fingerprint_found);
            dismiss();
            return;
        }

        mReader.Open(Reader.Priority.EXCLUSIVE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs until a match, a capture exception, or releaseReader clears the
                // flag.
                mShouldCapture = true;
                Engine engine = UareUGlobal.GetEngine();
                // Worked out once per thread and reused for every capture.
                int firstDPI = FingerprintManager.GetFirstDPI(mReader);
                while (mShouldCapture) {
                    Reader.CaptureResult cResult;
                    try {
                        cResult = mReader.Capture(Fid.Format.ANSI_381_2004, DefaultImageProcessing, firstDPI, -1);
                        // An empty result only flashes the error color and leaves the subtitle
                        // unchanged.
                        if (cResult == null || cResult.image == null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showFingerprintState(false);
                                }
                            });
                            continue;
                        }
                        Fmd capturedFmd = engine.CreateFmd(cResult.image, Fmd.Format.ANSI_378_2004);

                        // View index 0 of the captured template is compared against every enrolled
                        // template, and at most one candidate is returned.
                        Engine.Candidate[] candidates = engine.Identify(capturedFmd, 0, mFmds, MATCH_THRESHOLD, 1);
                        if (candidates.length == 0) {
                            mSubtitleText = LocalizationManager.getString(R.string.no_fingerprint_match_found);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showFingerprintState(false);
                                    invalidateView();
                                }
                            });
                            continue;
                        } else {
                            final Engine.Candidate candidate = candidates[0];
                            // Cleared first so the loop ends after this pass while the UI work is
                            // posted.
                            mShouldCapture = false;

                            if (mEventListener != null) {
                                // fmd_index points into mFmds, so the same index in mMobileIds
                                // gives the employee; for example, fmd_index 2 looks up
                                // mMobileIds[2].
                                final DBEmployee employee = DBEmployee.findByMobileId(DBEmployee.class, mMobileIds[candidate.fmd_index]);
                                if (employee != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showFingerprintState(true);
                                            mEventListener.onEmployeeMatched(employee);
                                        }
                                    });
                                }
                                // Runs whenever a listener is set, even if no employee was found;
                                // the resulting onStop releases the reader.
                                dismiss();
                            }
                        }
                    } catch (UareUException e) {
                        e.printStackTrace();
                        // Any capture or engine error stops capturing for good, and the user sees
                        // the scan-failed subtitle.
                        mShouldCapture = false;
                        mSubtitleText = LocalizationManager.getString(R.string.fingerprint_scan_failed);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showFingerprintState(false);
                                invalidateView();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    public interface EventListener {
        void onEmployeeMatched(DBEmployee employee);
    }
}
