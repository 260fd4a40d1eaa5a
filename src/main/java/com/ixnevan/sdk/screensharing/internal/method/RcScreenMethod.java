/*
 * Screen host that shares the app's own activity. Lifecycle callbacks keep the current resumed
 * activity, which it serves through ActivityProvider to the grabber and injectors it builds. start
 * creates a BitmapScreenGrabber and a MarkerEventInjector wrapping an EventInjector. stop releases
 * both and clears the fields. destroy unregisters the lifecycle listener and releases the
 * ViewGrabber. Activation is not supported and is always answered with false.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Activity;
import android.content.Context;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.eventinjection.AbstractInputInjector;
import com.ixnevan.incomingsessionlib.screen.ScreenHost;
import com.ixnevan.incomingsessionlib.screen.ScreenHost.HostMarker;
import com.ixnevan.incomingsessionlib.screen.ScreenSource;
import com.ixnevan.sdk.screensharing.internal.ApplicationLifecycleHandler;

public final class RcScreenMethod implements ScreenHost, ActivityProvider
{

  private BitmapScreenGrabber grabber;
  private final ViewGrabber viewGrabber;
	private Activity activity;
  private AbstractInputInjector eventInjector;

	private final ApplicationLifecycleHandler.LifecycleListener lifecycleListener = new ApplicationLifecycleHandler.LifecycleListener()
  {
    @Override
    public void onMemoryTrimmed()
    {
    }

    @Override
    public void onMemoryRecovered()
    {
    }

    @Override
    public void onResumed(Activity resumedActivity)
    {
        // Only the resumed activity is kept, so grabbing and injection always target the
        // foreground one.
        setActivity(resumedActivity);
    }

    @Override
    public void onPaused(Activity pausedActivity)
    {
        // Any pause clears the activity whichever one paused, so until the next resume, grabs and
        // event dispatch find null.
        setActivity(null);
    }

	};

  private final ApplicationLifecycleHandler lifecycleHandler;

  public RcScreenMethod(Context context, ApplicationLifecycleHandler lifecycleHandler)
  {
		this.viewGrabber = new ViewGrabber(context);
		// Seeded with the handler's current activity before the listener is registered, so an
		// activity already resumed is known without waiting for a callback.
		this.setActivity(lifecycleHandler.getActivity());
		this.lifecycleHandler = lifecycleHandler;

		lifecycleHandler.addListener(lifecycleListener);
  }

  @Override
  public boolean init()
  {
	  // Leftovers from an earlier start are released here but not nulled; the next start replaces
	  // them.
	  if(this.eventInjector != null)
	  {
          Logging.warning("RcMethodSDK", "init(): double init!");
          this.eventInjector.release();
      }
      if(this.grabber != null)
      {
          Logging.warning("RcMethodSDK", "double init!");
          this.grabber.releaseBuffer();
      }
	  return true;
  }

  @Override
  public boolean start(HostMarker marker)
  {
      // This object serves as the activity provider for both injectors and the grabber, so all of
      // them follow the same lifecycle state.
      this.eventInjector = new MarkerEventInjector(new EventInjector(this), this.lifecycleHandler.getApplication(), this);
      this.grabber = new BitmapScreenGrabber(this.viewGrabber, this);
      // setCallback always returns true, so start reports success.
      return this.grabber.setCallback(null);
  }

  @Override
  public boolean stop()
  {
      // The field is copied and nulled before release so that getSource returns null once stop has
      // begun; getEventInjector is handled the same way below.
      BitmapScreenGrabber localGrabber = this.grabber;
      this.grabber = null;
      if (localGrabber!= null)
          localGrabber.releaseBuffer();

      AbstractInputInjector localEventInjector = this.eventInjector;
      this.eventInjector = null;
      if (localEventInjector!= null)
          localEventInjector.release();
    return true;
  }

  @Override
  public void destroy()
  {
    lifecycleHandler.removeListener(this.lifecycleListener);
    viewGrabber.release();
  }

  @Override
  public Activity getActivity()
  {
    return activity;
  }

  @Override
  public void requestActivation(ScreenHost.HostListener callback)
  {
    Logging.error(getName(), "Activation requested but not supported.");
    callback.onPermissionResult(false);
  }

	private void setActivity(Activity newActivity)
  {
		this.activity = newActivity;
	}

	@Override
  public boolean isAvailable()
  {
    return true;
  }

  @Override
  public final String getName()
  {
    return "RcMethodSDK";
  }

  @Override
  public final long getMethodId()
  {
    return 14L;
  }

  @Override
  public int getDefaultOrder()
  {
    return 0;
  }

  @Override
  public boolean isExclusive()
  {
    return false;
  }

  @Override
  public ScreenSource getSource()
  {
    // Null before start and after stop.
    return grabber;
  }

  @Override
  public AbstractInputInjector getEventInjector()
  {
    return eventInjector;
  }

  @Override
  public boolean canControl()
  {
    return true;
  }

  @Override
  public boolean isEnabled()
  {
    return true;
  }
}
