package com.ixnevan.sdk.screensharing.internal.session;

import android.app.Application;
import android.view.View;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.sdk.screensharing.internal.ApplicationLifecycleHandler;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingManager;
import com.ixnevan.sdk.screensharing.internal.clientapi.ClientApiHelper;
import com.ixnevan.sdk.screensharing.internal.gui.widget.SessionOverlayWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.TrashWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WebsiteUrlWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WidgetManager;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.helper.RepeatingTask;
import com.ixnevan.teamviewerlib.network.NetworkManager;
import com.ixnevan.teamviewerlib.network.NetworkManager.KeepAliveState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The {@link SessionInitializer} class configures and starts the TeamViewer networking.
 * Additionally, it registers the tokenCheckCallback and creates an incoming session instance as soon as
 * the networking is started and the token is valid.
 * Furthermore the {@link SessionInitializer} class allows to cancel the ongoing session creation.
 */
public class SessionInitializer
{
    /**
     * Set once by cancel() or the timeout and never reset; every asynchronous step checks it so
     * late network or token results are dropped after a cancel.
     */
    private final AtomicBoolean cancelled=new AtomicBoolean(false);
    /**
     * Registered in startKeepAlive() and removed on the first Online or Offline state, or on
     * cancel, so the chain below runs at most once per start.
     */
    private final EventListener keepAliveListener=new EventListener(){
        @Override
        public void onEvent(EventHub.EventType eventType, EventData eventData) {
            KeepAliveState state=(KeepAliveState)eventData.getObject(EventParamKey.EP_ONLINE_STATE);
            onKeepAliveStateChanged(state);
        }
    };
    private final RepeatingTask timeout;
    /**
     * Runs if no final keep-alive state arrives within the timeout; the network was started, so it
     * is stopped again.
     */
    private final Runnable noNetworkRunnable= new Runnable()
    {
        @Override
        public void run()
        {
            if (!cancelled.compareAndSet(false,true))
            {
                return;
            }
            EventHub.getInstance().removeListener(keepAliveListener);
            MessageDisplay.showMessage(R.string.tv_connectNoConnection);
            fail(TVCreationError.NO_NETWORK_CONNECTION,true);
        }
    };

    /**
     * A result callback to handle the token check result.
     */
    private final ClientApiHelper.ResultCallback tokenCheckCallback= new ClientApiHelper.ResultCallback()
    {
        @Override
        public void onResult(boolean tokenIsValid)
        {
            // The token check is asynchronous and can finish after cancel(), which already
            // reported USER_CANCELLED; reporting again would invoke the callback twice.
            if (cancelled.get())
            {
                Logging.info("TVSessionInitializer","Ignoring Token check result. Already cancelled.");
                return;
            }
            if (tokenIsValid)
            {
                Logging.debug("TVSessionInitializer","Token is valid");
                createSession();
            }
            else
            {
                Logging.warning("TVSessionInitializer","Token invalid or check failed");
                // A failed check and a rejected token both end here as TOKEN_INVALID.
                fail(TVCreationError.TOKEN_INVALID,true);
            }
        }
    };
    private final String token;
    private final Application application;
    private final ApplicationLifecycleHandler cleaner;
    private final TVSessionCreationCallback creationCallback;
    private final SessionOverlayWidget primaryWidget;
    private final View view;
    private final TrashWidget secondaryWidget;
    private final WebsiteUrlWidget tertiaryWidget;

    public SessionInitializer(Application app, ApplicationLifecycleHandler cleaner, String token,
            TVSessionCreationCallback callback, SessionOverlayWidget primaryWidget, View view,
            TrashWidget secondaryWidget, WebsiteUrlWidget tertiaryWidget)
    {
        application=app;
        this.cleaner=cleaner;
        this.token=token;
        this.creationCallback=callback;
        this.primaryWidget=primaryWidget;
        this.view=view;
        this.secondaryWidget=secondaryWidget;
        this.tertiaryWidget=tertiaryWidget;
        // One-shot timeout, scheduled in startKeepAlive(); a RepeatingTask is used with
        // scheduleOnce only.
        timeout=new RepeatingTask(noNetworkRunnable);
    }

    /**
     * Starts the TeamViewer networking.
     */
    public void start()
    {
        Logging.info("TVSessionInitializer","Starting up");
        // cancel() may run before start(); starting then would bring up networking that nothing
        // tears down.
        if (!cancelled.get())
        {
            startKeepAlive();
        }
        else
        {
            Logging.warning("TVSessionInitializer","Not starting KeepAlive, user already cancelled.");
        }
    }

    /**
     * Cancels the startup of the TeamViewer networking.
     */
    public void cancel()
    {
        // compareAndSet lets only the first cancel clean up and report; concurrent or repeated
        // calls fall into the else branch.
        if (cancelled.compareAndSet(false,true))
        {
            Logging.info("TVSessionInitializer","User cancelled initialization.");
            // Removing the listener and timeout first stops a keep-alive result or the timeout
            // from also calling fail().
            EventHub.getInstance().removeListener(keepAliveListener);
            timeout.cancel();
            // fail() is posted to a pool thread, not run inline, so it does not run on the
            // caller's thread.
            Dispatcher.CACHEDTHREADPOOL.post(new Runnable()
            {
                @Override
                public void run()
                {
                    fail(TVCreationError.USER_CANCELLED, true);
                }
            });
        }
        else
        {
            Logging.warning("TVSessionInitializer","Ignoring subsequent call to cancel initialization.");
        }
    }

    /**
     * Registers an event listener and starts the TeamViewer networking.
     * Adds a repeating task which will cause the initialization to fail if it takes too long.
     */
    private void startKeepAlive()
    {
        // The listener is added before startNetwork() so a state change raised during startup is
        // not missed.
        EventHub.getInstance().addListener(keepAliveListener,EventHub.EventType.EVENT_KEEP_ALIVE_STATE_CHANGED);
        // 120000 ms = 2 minutes until noNetworkRunnable reports NO_NETWORK_CONNECTION.
        timeout.scheduleOnce(120000);
        NetworkManager.startNetwork();
    }

    /**
     * This method handles the KeepAlive state change.
     * If the TeamViewer networking is eventually started successfully or if it fails to establish
     * a connection, this method will check the token or fail respectively.
     * @param state A {@link KeepAliveState} representing current TeamViewer networking state.
     */
    private void onKeepAliveStateChanged(KeepAliveState state)
    {
        if (cancelled.get())
        {
            Logging.warning("TVSessionInitializer","Ignoring KeepAlive startup result, already cancelled by user.");
            return;
        }
        // Intermediate states are ignored; only Online or Offline end the wait, and the listener
        // stays registered meanwhile.
        if (state == KeepAliveState.Online || state == KeepAliveState.Offline)
        {
            EventHub.getInstance().removeListener(keepAliveListener);
            timeout.cancel();
            if (state == KeepAliveState.Online)
            {
                Logging.info("TVSessionInitializer","KeepAlive is now connected");
                checkToken();
            }
            else
            {
                Logging.info("TVSessionInitializer","KeepAlive startup failed with state "+state);
            	// stopKeepAlive is false because the network never came up.
            	fail(TVCreationError.NO_NETWORK_CONNECTION,false);
            }
        }
    }

    /**
     * Checks if the provided token is valid and this initialization wasn't cancelled.
     */
    private void checkToken()
    {
        if (!cancelled.get())
        {
            ClientApiHelper.validateAsync(token,tokenCheckCallback);
        }
        else
        {
            Logging.warning("TVSessionInitializer","Skipped token check, already cancelled by user.");
        }
    }

    /**
     * Create an incoming session instance.
     */
    private void createSession()
    {
        // Rechecked because the token result arrives asynchronously; no session is built after a
        // cancel.
        if (cancelled.get())
        {
            Logging.warning("TVSessionInitializer","Skipped session creation, already cancelled by user.");
            return;
        }
        Logging.info("TVSessionInitializer","Creating new session");
        TVSession tvSession= new ScreenSharingSession(application,cleaner,primaryWidget,view,
                secondaryWidget,tertiaryWidget,token);
        notifySuccess(tvSession);
    }

    /**
     * Notify fail to the user and cleanup.
     * @param error Error to show to user.
     * @param stopKeepAlive Select if keep alive shall be stopped.
     *                      Should be false if this function has been called because the
     *                      keep alive startup failed.
     */
    private void fail(TVCreationError error,boolean stopKeepAlive)
    {
        // Widgets are removed from the manager before being destroyed so the manager keeps no
        // reference to destroyed widgets.
        WidgetManager widgetManager=WidgetManager.getInstance();
        widgetManager.removePersistentWidget(primaryWidget);
        widgetManager.removeMovingWidget(secondaryWidget);
        widgetManager.removeMovingWidget(tertiaryWidget);
        primaryWidget.destroy();
        secondaryWidget.destroy();
        tertiaryWidget.destroy();
        if (stopKeepAlive)
        {
            NetworkManager.stopNetwork();
        }
        cleaner.unregister();
        // The manager is set idle before the callback is posted, so a new session can be requested
        // from within onTVSessionCreationFailed.
        ScreenSharingManager.getInstance().setIdle();
        notifyFailure(error);
    }

    /**
     * Notify success to the user.
     * @param session Session object to hand over to the user.
     */
    private void notifySuccess(final TVSession session)
    {
        final TVSessionCreationCallback callback=creationCallback;
        // Both success and failure callbacks are delivered on the main thread regardless of which
        // thread finished the work.
        Dispatcher.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onTVSessionCreationSuccess(session);
            }
        });
    }

    /**
     * Notify fail to the user.
     * @param error Error to show to the user.
     */
    private void notifyFailure(final TVCreationError error)
    {
        final TVSessionCreationCallback callback= creationCallback;
        Dispatcher.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onTVSessionCreationFailed(error);
            }
        });
    }
}
