/*
 * Runs as a started, non-bindable Android service that keeps the app in the foreground using the
 * notification ServiceLauncher stored beforehand. When the app's task is removed, it reports an
 * aborted connect and broadcasts an app-level event.
 */
package com.ixnevan.teamviewerlib.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.session.SessionEvents;

public class MainService extends Service
{

  @Override
  public void onCreate()
  {
    super.onCreate();

    Logging.a("MainService", "onCreate");

    // Reads the notification that ServiceLauncher.startService stored before starting this
    // service; with none stored, the service cannot go foreground and stops itself.
    Notification notification = MessageDisplay.getNotification();

    if (notification != null)
    {
      startForeground(1, notification);
    }
    else
    {
      Logging.d("MainService", "Notification is null - stopping service");
      stopSelf();
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Returning null means no client can bind; the service is only started and stopped.
    return null;
  }


  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Logging.a("MainService", "onDestroy");

    // Passing false leaves the notification showing after the service leaves the foreground state.
    stopForeground(false);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
    // Reports a connect abort for the manager's current session type before broadcasting the task
    // removal, so the session state is updated first.
    SessionManager sessionManager = SessionManager.getInstance();
    SessionEvents.Event event = SessionEvents.Event.ACTION_CONNECT_ABORT;
    sessionManager.reportConnectionState(sessionManager.getSessionType(), event);

    EventHub.getInstance().trigger(EventHub.EventType.EVENT_APP_TASK_REMOVED);
  }
}
