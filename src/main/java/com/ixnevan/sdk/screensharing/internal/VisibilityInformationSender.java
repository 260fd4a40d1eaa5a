/*
 * Reports foreground and background changes of the app to a SessionEventListener as a
 * session-changed ParticipantCommand. A pause schedules a send of 512 after 1000 ms. A resume
 * before then cancels it and sends nothing, so switching between the app's own activities reports
 * no change. Otherwise a resume sends 1024. Listening starts in the constructor and ends with
 * stopListening().
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.helper.RepeatingTask;
import com.ixnevan.teamviewerlib.interfaces.SessionEventListener;

/**
 * Class responsible for sending information about the app's current
 * visibility.
 */
public class VisibilityInformationSender {

    private final SessionEventListener visibilityCallbacks;
    private final ApplicationLifecycleHandler lifecycleHandler;
    /**
     * Non-null only while a delayed background report is scheduled and has not yet run.
     */
    private RepeatingTask pendingSend = null;
    private final ApplicationLifecycleHandler.LifecycleListener lifecycleListener =
            new ApplicationLifecycleHandler.LifecycleListener() {
        @Override
        public void onResumed(Activity activity) {
            Logging.info("VisibilityInformationSender", "Activity resumed");
            // A resume with nothing pending, either at first or after the delayed send has run,
            // reports 1024.
            if (pendingSend != null) {
                pendingSend.cancel();
                pendingSend = null;
            }
            else {
                sendVisibility(1024);
            }
        }

        @Override
        public void onPaused(Activity activity) {
            Logging.info("VisibilityInformationSender", "Activity paused.");
            pendingSend = new RepeatingTask(delayedSend);
            pendingSend.scheduleOnce(1000L);
        }

        @Override
        public void onMemoryTrimmed() {
            // Don't care
        }

        @Override
        public void onMemoryRecovered() {
            // Don't care
        }
    };
    private final Runnable delayedSend = new Runnable() {
        @Override
        public void run() {
            // This is cleared before sending, so the next resume sees no pending task and reports
            // the return to the foreground.
            pendingSend = null;
            sendVisibility(512);
        }
    };

    /**
     * Creates a new VisibilityInformationSender and starts listening to
     * visibility-related events.
     */
    public VisibilityInformationSender(ApplicationLifecycleHandler lifecycleHandler,
                                       SessionEventListener visibilityCallbacks) {
        this.visibilityCallbacks = visibilityCallbacks;
        this.lifecycleHandler = lifecycleHandler;
        this.lifecycleHandler.addListener(lifecycleListener);
    }

    public void stopListening() {
        lifecycleHandler.removeListener(lifecycleListener);
    }

    private void sendVisibility(int visibility) {
        ParticipantCommand command = new ParticipantCommand(TVCommand.TVCmdSessionChanged);
        command.addParam(TVCommand.EventParameter.EventValue, visibility);

        visibilityCallbacks.onSessionClosed(command);
    }
}
