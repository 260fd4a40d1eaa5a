/*
 * Static helpers that start and stop MainService; startService stores the notification first
 * because MainService reads it in onCreate.
 */
package com.ixnevan.teamviewerlib.service;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;

public class ServiceLauncher
{

  public static void startService(Context context, Notification notification)
  {
    Logging.a("DummyService", "starting service");

    MessageDisplay.setNotification(notification);

    // Context.startService returns null when the service component cannot be found, and that case
    // is only logged.
    if (context.startService(new Intent(context, MainService.class)) == null)
      Logging.d("DummyService", "Failed to start main service");
  }

  public static void stopService(Context context)
  {
    Logging.a("DummyService", "stopping service");

    context.stopService(new Intent(context, MainService.class));
  }
}
