package com.ixnevan.teamviewerlib.manager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventHub.EventType;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.helper.ClipboardHelper;
import com.ixnevan.teamviewerlib.helper.CustomSettings;
import com.ixnevan.teamviewerlib.helper.EncryptedPreferences;
import com.ixnevan.teamviewerlib.helper.LocalConstraints;
import com.ixnevan.teamviewerlib.partnerlist.helper.StringCompareHelper;
import com.ixnevan.teamviewerlib.session.SessionEvents;

/**
 * <p>Singleton manager to control the singletons needed for this library.</p>
 */
public class SingletonManager
{
  /**
   * <p>Singleton instance of manager.</p>
   */
  private static SingletonManager instance = null;

  /**
   * <p>Application manager instance. Enables callback from session for application.</p>
   */
  private ApplicationManager applicationManager;

  /**
   * <p>Manager factory for the setting of the application manager.</p>
   */
  private static ApplicationManagerFactory applicationFactory;

  // **********************************************************
  // *** session listener
  // **********************************************************
  // Listener as inner class to handle all the incoming events from session.
  private EventListener sessionListener = new EventListener()
  {
    @Override
    public void onEvent(EventType eventType, EventData eventData)
    {
      // Only connection state updates are registered for, so any other event type reaching this
      // listener is logged as an error and ignored.
      if (eventType == EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE)
      {
        SessionEvents.Event event = (SessionEvents.Event) eventData.getObject(EventParamKey.EP_SESSION_CONNECTION_STATE);

        // Other connection states are ignored, so the application manager is stopped on session
        // end but never restarted by this listener.
        if (event == SessionEvents.Event.ACTION_SESSION_ENDED)
          onSessionEnded();
      }
      else
        Logging.error("SingletonManager", "SessionListener: wrong event" + eventType);
    }
  };

  /**
   * <p>Get singleton instance of system manager.</p>
   */
  public static SingletonManager getInstance()
  {
    // The check and the assignment are not synchronized, so two threads calling this for the first
    // time at once can each build a manager, and each one starts an application manager and
    // registers a session listener.
    if (instance == null)
      instance = new SingletonManager();
    return instance;
  }

  /**
   * <p>Interface for application specific behaviour on startup and session end.</p>
   */
  public interface ApplicationManager
  {
    void start();

    void stop();
  }

  /**
   * <p>Interface for the application manager factory</p>
   */
  public interface ApplicationManagerFactory
  {
    ApplicationManager createManager();
  }

  /**
   * <p>Hidden constructor for private use only.</p>
   */
  private SingletonManager()
  {
    Logging.info("SingletonManager", "startup");
    // Runs before the factory is consulted, so the application manager's start() can rely on the
    // event hub, session manager and helper singletons already existing.
    initDependencies();

    // The factory must be set through setApplicationFactory before the first getInstance call; a
    // factory set later is never used, because the constructor runs only once.
    if (applicationFactory != null)
    {
      applicationManager = applicationFactory.createManager();
      if (applicationManager != null)
        applicationManager.start();
      else
        Logging.error("SingletonManager", "!!! no application singleton manager set !!!");
    }
    else
      Logging.error("SingletonManager", "!!! no application singleton manager factory set !!!");

    //listen for session state changes to stop the application manager on session end
    EventHub.getInstance().addListener(this.sessionListener, EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE);
  }

  /**
   * <p>Creates the dependent singletons up front.</p>
   */
  private void initDependencies()
  {
    // Calling getInstance only for its side effect forces each singleton to be created now, in
    // this order, instead of on first use elsewhere.
    EventHub.getInstance();
    SessionManager.getInstance();
    CustomSettings.getInstance();
    EncryptedPreferences.getInstance();
    LocalConstraints.getInstance();
    ClipboardHelper.getInstance();
    StringCompareHelper.getInstance();
  }

  /**
   * <p>Set the application factory in the SingletonManager which creates an application manager for the singleton.</p>
   */
  public static void setApplicationFactory(ApplicationManagerFactory factory)
  {
    // Static so it can be set before the singleton exists; it is read only inside the constructor.
    applicationFactory = factory;
  }

  /*
   * <p>Stop the application manager</p>
   */
  public void onSessionEnded()
  {
    // Null when no factory was set or the factory returned null; in that case session end does
    // nothing.
    if (applicationManager != null)
      applicationManager.stop();
  }
}
