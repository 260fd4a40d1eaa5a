package com.ixnevan.teamviewerlib.rsmodules;

import android.util.Pair;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.interfaces.MeetingEventListener;
import com.ixnevan.teamviewerlib.interfaces.SessionEventListener;
import com.ixnevan.teamviewerlib.interfaces.SessionStateProvider;
import com.ixnevan.teamviewerlib.interfaces.SessionStateProvider.SessionState;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * control class for various {@link RsModule}s, provides lifecycle
 * methods like startup and shutdown.
 */
public abstract class ModuleManager
{
  /**
   * Callback object passed to all modules
   */
  private SessionEventListener callbacks = null;

  /**
   * Callback object to transfer data to remote site
   */
  private MeetingEventListener rsSender = null;

  /**
   * Provider for the connection state; when it is null, getConnectionState reports undefined.
   */
  private SessionStateProvider stateProvider = null;

  /**
   * Collection of all modules
   */
  public final Map<RsModuleType, RsModule> modules = new EnumMap<>(RsModuleType.class);

  /**
   * some modules may not be licensed by current user
   */
  public final List<Pair<RsModuleType, LicenseReason>> licenseReasons = new LinkedList<>();

  public ModuleManager()
  {
    Logging.b("RSModuleManager", "startup");
  }

  /**
   * clean up module manager (shutdown state)
   */
  public final void destroy()
  {
    Logging.b("RSModuleManager", "destroy");

    // The subclass hook runs before any module is stopped, so it still sees modules in the started
    // state.
    onBeforeStop();
    stopStartedModules();

    // Callbacks are detached before disposal, so modules handling onStopped can no longer reach
    // the listeners or the sender.
    setSessionEventListener(null);
    setMeetingEventListener(null);
    setStateProvider(null);

    // Modules are disposed last; after this the map is empty and every later lookup returns null.
    disposeModules();
  }

  public final void addModule(RsModule module)
  {
    // A module is keyed by its type, so adding a second module of the same type replaces the
    // first.
    modules.put(module.getType(), module);
  }

  public final void addLicenseReason(RsModuleType moduleType, LicenseReason licenseReason)
  {
    licenseReasons.add(Pair.create(moduleType, licenseReason));
  }

  /**
   * Bit mask of licensed features, compared against each module type's flags in isModuleLicensed.
   */
  protected abstract int getLicenseMask();

  /**
   * @return true, if this module is licensed by the user.
   */
  public final boolean isModuleLicensed(RsModuleType moduleType)
  {
    // check if moduletype is valid
    if (moduleType.getIntCode() <= 0)
    {
      Logging.d("RSModuleManager", "isModuleLicensed: no valid ModuleType! " + moduleType);
      return false;
    }
    else if (moduleType.getFlags() < 0)
    {
      return true;
    }

    // Any single shared bit is enough. For example, flags 0x6 with mask 0x2 count as licensed.
    return ((moduleType.getFlags() & getLicenseMask()) != 0);
  }

  protected void onBeforeStop()
  {
  };

  /**
   * Set callbacks that are notified from module changes
   */
  public final void setSessionEventListener(SessionEventListener callbacks)
  {
    this.callbacks = callbacks;
    // Only modules present right now receive the listener; a module added later does not get it
    // from this call.
    for (RsModule module : modules.values())
    {
      module.setSessionListener(callbacks);
    }
  }

  /**
   * Set callback object for data that will be send to remote site
   */
  public final void setMeetingEventListener(MeetingEventListener sender)
  {
    this.rsSender = sender;

    for (RsModule module : modules.values())
    {
      module.setCommandSender(sender);
    }
  }

  /**
   * Set state provider to get information about the connection state
   */
  public final void setStateProvider(SessionStateProvider stateProvider)
  {
    this.stateProvider = stateProvider;
  }

  /**
   * Pass command to all active {@link RsModule}s.
   *
   * @return True, if the command was handled.
   */
  public boolean dispatchParticipantCommand(ParticipantCommand command)
  {
    boolean result = false;

    // Every started module sees the command, even after an earlier module has handled it.
    for (RsModule module : modules.values())
    {
      if ((module.getRunState() == ModuleState.started) && module.handleToolCommand(command))
        result = true;
    }

    return result;
  }

  /**
   * Returns module by {@link RsModule} type
   *
   * @return may return null, if module is not available
   */
  public final RsModule getModule(RsModuleType moduleType)
  {
    return modules.get(moduleType);
  }

  /**
   * get a list of all modules except the fake 'All' module
   */
  public final List<RsModule> getModulesWithoutAll()
  {
    List<RsModule> result = new LinkedList<RsModule>();

    for (Map.Entry<RsModuleType, RsModule> entry : modules.entrySet())
    {
      // The All entry is skipped by key, so it never shows up in the returned list.
      if (entry.getKey() != RsModuleType.All)
        result.add(entry.getValue());
    }

    return result;
  }

  /**
   * stop all started modules
   *
   * @return true if at least one module was stopped
   */
  public final synchronized boolean stopStartedModules()
  {
    boolean result = false;

    for (RsModule module : modules.values())
    {
      if (module.getRunState() == ModuleState.started)
      {
        result = true;
        // Only started modules change state; modules that are pending, initialized or in error
        // keep their state.
        module.setRunState(ModuleState.stopped);
      }
    }
    return result;
  }

  /**
   * notify all modules that they are stopped and remove them
   */
  protected final synchronized void disposeModules()
  {
    for (RsModule module : modules.values())
    {
      // onStopped reaches every module, whether or not it was started.
      module.onStopped();
    }

    modules.clear();
  }

  /**
   * inform all modules to call they overridable method onReset()
   */
  public final synchronized void resumeModules()
  {
    for (RsModule module : modules.values())
    {
      module.onReset();
    }
  }

  public final SessionState getConnectionState()
  {
    // The field is copied into a local first, so a concurrent set to null between the check and
    // the call cannot cause an NPE.
    SessionStateProvider provider = stateProvider;
    if (provider != null)
      return provider.getState();
    else
      return SessionState.undefined;
  }

  public final void sendCommand(Command command, RemoteStreamType streamType)
  {
    MeetingEventListener sender = rsSender;
    if (sender != null)
      sender.onParticipantJoined(command, streamType);
    else
      Logging.d("RSModuleManager", "rssender is null");
  }

  public final void sendCommandReliable(Command command, RemoteStreamType streamType)
  {
    MeetingEventListener sender = rsSender;
    if (sender != null)
      sender.onParticipantLeft(command, streamType);
    else
      Logging.d("RSModuleManager", "rssender is null");
  }
}
