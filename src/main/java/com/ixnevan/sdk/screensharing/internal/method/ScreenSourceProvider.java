/*
 * Exposes a one-entry screen host list holding an RcScreenMethod built from the application and
 * lifecycle handler. getScreens returns the same mutable list on every call.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Application;

import com.ixnevan.incomingsessionlib.manager.ScreenListManager;
import com.ixnevan.incomingsessionlib.screen.ScreenHost;
import com.ixnevan.sdk.screensharing.internal.ApplicationLifecycleHandler;

import java.util.ArrayList;
import java.util.List;

public class ScreenSourceProvider implements ScreenListManager.ScreenListSource {

  final List<ScreenHost> screenHosts = new ArrayList<>(1);

  public ScreenSourceProvider(Application application, ApplicationLifecycleHandler lifecycleHandler) {
    screenHosts.add(new RcScreenMethod(application, lifecycleHandler));
  }

  @Override
  public List<ScreenHost> getScreens() {
    return screenHosts;
  }
}
