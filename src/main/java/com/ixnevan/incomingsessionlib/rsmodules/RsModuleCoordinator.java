package com.ixnevan.incomingsessionlib.rsmodules;

import android.util.Pair;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.screen.ScreenHost;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;
import com.ixnevan.teamviewerlib.definitions.SettingsHolder;
import com.ixnevan.teamviewerlib.interfaces.SessionStateProvider;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.LicenseReason;
import com.ixnevan.teamviewerlib.rsmodules.ModuleState;
import com.ixnevan.teamviewerlib.rsmodules.RsDeniedReason;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;
import com.ixnevan.teamviewerlib.session.properties.InvalidProperties;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RsModuleCoordinator extends com.ixnevan.teamviewerlib.rsmodules.ModuleManager {

    private static final String LOGTAG = "RSServerModuleManager";

    private final ScreenHost.HostListener screenPermissionCallback = new ScreenHost.HostListener() {
        @Override
        public void onPermissionResult(final boolean isPermissionGranted) {
            // The permission result is handled on a pool thread, so the state change and status
            // send run off the thread that delivered the result.
            com.ixnevan.teamviewerlib.helper.Dispatcher.CACHEDTHREADPOOL.post(new Runnable() {
                @Override
                public void run() {
                    if (isPermissionGranted) {
                        Logging.info(LOGTAG, "User allowed screen sharing");
                        RsModule screenModule = getModule(RsModuleType.Screen);
                        screenModule.setRunState(ModuleState.started);
                        ModuleState state = screenModule.getRunState();
                        // The state is read back after setRunState because the module may not
                        // reach started; the reported state is whatever it ended in.
                        sendScreenModuleStatus(state, screenModule.getErrorReason());
                    } else {
                        Logging.warning(LOGTAG, "User denied screen sharing!");
                        RsModule screenModule = getModule(RsModuleType.Screen);
                        screenModule.setRunState(ModuleState.error);
                        // A denial always reports error with DeniedByUser, whatever error reason
                        // the module itself holds.
                        sendScreenModuleStatus(ModuleState.error, RsDeniedReason.DeniedByUser);
                    }
                }
            });
        }
    };

    public RsModuleCoordinator(SessionProperties sessionProperties) {
        ScreenModule screenModule = ServerModuleFactory.createScreenModule();
        if (screenModule != null) {
            // InvalidProperties.INSTANCE is compared by identity, so only that shared instance
            // counts as missing properties.
            if (sessionProperties != InvalidProperties.INSTANCE) {
                // The screen module is only offered when the peer's value is at least the module's
                // screen index; a lower value only logs and leaves Screen out of both the module
                // map and the license reasons.
                if (sessionProperties.retryCount >= screenModule.getScreenIndex()) {
                    if (isScreenGrabbingLicensed(screenModule))
                        addModule(screenModule);
                    else
                        addLicenseReason(screenModule.getType(), LicenseReason.NoValidLicense);
                } else {
                    Logging.error(LOGTAG, "ModuleScreen: target major version is too low: "
                            + sessionProperties.retryCount + " (" + screenModule.getScreenIndex() +
                            ")");
                }
            } else {
                Logging.error(LOGTAG, "ModuleScreen: No sessionProperties.");
            }
        } else {
            Logging.info(LOGTAG, "no grabbing method available");
        }

        // A supported but unlicensed module is recorded in licenseReasons instead of the module
        // map, so discovery can report why it is missing.
        if(ServerModuleFactory.isSupported(RsModuleType.Filetransfer)) {
            if(isModuleLicensed(RsModuleType.Filetransfer))
                addModule(new FileTransferModule());
            else
                addLicenseReason(RsModuleType.Filetransfer, LicenseReason.NoValidLicense);
        }

        if(ServerModuleFactory.isSupported(RsModuleType.Apps)) {
            if(isModuleLicensed(RsModuleType.Apps))
                addModule(new com.ixnevan.incomingsessionlib.rsmodules.AppsModule());
            else
                addLicenseReason(RsModuleType.Apps, LicenseReason.NoValidLicense);
        }

        if(ServerModuleFactory.isSupported(RsModuleType.Processes)) {
            if(isModuleLicensed(RsModuleType.Processes))
                addModule(new com.ixnevan.incomingsessionlib.rsmodules.ProcessesModule());
            else
                addLicenseReason(RsModuleType.Processes, LicenseReason.NoValidLicense);
        }

        if(ServerModuleFactory.isSupported(RsModuleType.WifiConfiguration)) {
            if(isModuleLicensed(RsModuleType.WifiConfiguration))
                addModule(new com.ixnevan.incomingsessionlib.rsmodules.WifiConfigurationModule());
            else
                addLicenseReason(RsModuleType.WifiConfiguration, LicenseReason.NoValidLicense);
        }

        if(ServerModuleFactory.isSupported(RsModuleType.SystemLogs)) {
            if(isModuleLicensed(RsModuleType.SystemLogs))
                addModule(new com.ixnevan.incomingsessionlib.rsmodules.SystemLogsModule());
            else
                addLicenseReason(RsModuleType.SystemLogs, LicenseReason.NoValidLicense);

        }

        if(ServerModuleFactory.isSupported(RsModuleType.Screenshot)) {
            if(isModuleLicensed(RsModuleType.Screenshot))
                addModule(new com.ixnevan.incomingsessionlib.rsmodules.ScreenshotModule());
            else
                addLicenseReason(RsModuleType.Screenshot, LicenseReason.NoValidLicense);
        }

        // Chat, Clipboard, Monitoring, Nudge and OpenUri need no license check; support alone adds
        // them.
        if(ServerModuleFactory.isSupported(RsModuleType.Chat))
            addModule(new com.ixnevan.incomingsessionlib.rsmodules.ChatModule());

        if(ServerModuleFactory.isSupported(RsModuleType.Clipboard))
            addModule(new com.ixnevan.incomingsessionlib.rsmodules.ClipboardModule());

        if(ServerModuleFactory.isSupported(RsModuleType.Monitoring))
            addModule(new com.ixnevan.incomingsessionlib.rsmodules.MonitoringModule());

        if(ServerModuleFactory.isSupported(RsModuleType.Nudge))
            addModule(new com.ixnevan.incomingsessionlib.rsmodules.NudgeModule());

        if(ServerModuleFactory.isSupported(RsModuleType.OpenUri))
            addModule(new com.ixnevan.incomingsessionlib.rsmodules.OpenUriModule());
    }

    @Override
    protected int getLicenseMask() {
        return SettingsHolder.getInstance().getThirdValue();
    }

    // each license bit enables one grabbing method flag of the screen module
    private boolean isScreenGrabbingLicensed(ScreenModule screenModule) {

        if (screenModule != null) {
            long accessControls = screenModule.getAccessControls();
            int mask = getLicenseMask();

            // Each grabbing method needs both its license bit in the mask and its own flag in the
            // module's access controls; one matching pair is enough to allow screen sharing.
            if ((mask & 0x100) == 256 &&
                    ((accessControls & 1L) == 1L))
                return true;
            if ((mask & 0x80000) == 524288 &&
                    ((accessControls & 2L) == 2L))
                return true;
            if ((mask & 0x800000) == 8388608 &&
                    ((accessControls & 4L) == 4L))
                return true;
            if ((mask & 0x2000000) == 33554432 &&
                    ((accessControls & 8L) == 8L))
                return true;
        }

        Logging.info(LOGTAG, "screen grabbing not licensed");
        return false;
    }

    public void handleSessionState(SessionStateProvider.SessionState state) {
        switch (state) {
            // Pending teardown resumes modules and the final teardown stops those still started;
            // the two steps are tied to separate states.
            case teardownpending:
                resumeModules();
                break;
            case teardown:
                stopStartedModules();
                break;
            default:
                break;
        }
    }

    public boolean dispatchCommand(Command cmd) {
        // Manager-level commands are consumed here and never reach a module, even if a module
        // could handle them.
        switch (cmd.getCommandType()) {
            case RSCmdDiscoverModules:
                handleDiscoverCommand(cmd);
                return true;
            case RSCmdSubscribeModules:
                handleSubscribeCommand(cmd);
                return true;
            case RSCmdSubscribeModulesConfirmed:
                handleSubscribeConfirmedCommand(cmd);
                return true;
            case RSCmdUnsubscribeModules:
                handleUnsubscribeCommand(cmd);
                return true;
            case RSCmdDiscoverProvidedFeatures:
                handleDiscoverProvidedFeaturesCommand(cmd);
                return true;
            case RSCmdRequestProvidedFeatures:
                handleRequestProvidedFeaturesCommand(cmd);
                return true;
        }
        // Other commands go only to started modules, in map iteration order, and the first that
        // handles one ends the search; false means no started module took it.
        Iterator<Map.Entry<RsModuleType, RsModule>> entryIterator = modules.entrySet().iterator();


        while (entryIterator.hasNext()) {
            RsModule module = entryIterator.next().getValue();
            if (module.getRunState() == ModuleState.started) {
                if (module.handleCommand(cmd)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void handleDiscoverCommand(Command cmd) {
        final List<Integer> moduleTypes = cmd.getListParameter(RSCommand.ModuleTypeOnlyParam.ModuleType, ParameterSerializers.INT_SERIALIZER);
        if (!moduleTypes.isEmpty()) {
            final List<RsModuleType> moduleList = new LinkedList<RsModuleType>();
            // A single id may be All, which expands to every registered type; with several ids,
            // All and unknown ids simply find no module and are skipped.
            if (moduleTypes.size() == 1) {
                final RsModuleType type = RsModuleType.fromId(moduleTypes.get(0));
                if (type == RsModuleType.All) {
                	final Set<RsModuleType> moduleSet = modules.keySet();
                	final Iterator<RsModuleType> moduleTypeSetIterator = moduleSet.iterator();
                    while (moduleTypeSetIterator.hasNext()) {
                        moduleList.add(moduleTypeSetIterator.next());
                    }
                } else {
                    if (modules.containsKey(type)) {
                        moduleList.add(type);
                    }
                }
            } else {
                for (final Integer moduleTypeKey : moduleTypes) {
                    final RsModuleType key = RsModuleType.fromId(moduleTypeKey);
                    if (modules.containsKey(key)) {
                        moduleList.add(key);
                    }
                }
            }
            // Type and flag lists are filled in step, so index i of one matches index i of the
            // other.
            final ArrayList<Long> moduleFeatureFlags = new ArrayList<Long>(modules.size());
            final ArrayList<Integer> moduleTypeResponse = new ArrayList<Integer>(modules.size());
            
            final Iterator<RsModuleType> moduleListIterator = moduleList.iterator();
            while (moduleListIterator.hasNext()) {
                RsModuleType mt = moduleListIterator.next();
            	
                final RsModule module = modules.get(mt);
                moduleFeatureFlags.add(module.getFeatureLimit());
                moduleTypeResponse.add(module.getType().getIntCode());
            }
            // An empty match still gets a reply, using a single 0 entry in each list as the
            // "nothing" marker.
            if (moduleTypeResponse.isEmpty()) {
                Logging.warning(LOGTAG, "handleDiscoverCommand: not matching modules found");
                moduleTypeResponse.add(0);
                moduleFeatureFlags.add(0L);
            }

            Command response = new Command(RSCommand.RSCmdDiscoverModulesResponse);
            response.addParam(RSCommand.ModuleAvailabilityParams.ModuleTypes,
                    moduleTypeResponse, ParameterSerializers.INT_SERIALIZER);
            response.addParam(RSCommand.ModuleAvailabilityParams.ModuleFeatureFlags,
                    moduleFeatureFlags, ParameterSerializers.LONG_SERIALIZER);

            final ArrayList<Integer> modulesNotAvailableList = new ArrayList<Integer>();
            final ArrayList<Integer> reasonsNotAvailableList = new ArrayList<Integer>();
            // With no license reasons the not-available lists also carry a single 0, so these list
            // parameters always hold at least one entry.
            if (licenseReasons.isEmpty()) {
                modulesNotAvailableList.add(0);
                reasonsNotAvailableList.add(0);
            } else {
                final Iterator<Pair<RsModuleType, LicenseReason>> pairIterator = licenseReasons.iterator();
                while (pairIterator.hasNext()) {
                	Pair<RsModuleType, LicenseReason> pair = pairIterator.next();
                    modulesNotAvailableList.add(pair.first.getIntCode());
                    reasonsNotAvailableList.add(pair.second.getValue());
                }
            }

            response.addParam(RSCommand.ModuleAvailabilityParams.NotAvailableModuleTypes,
                    modulesNotAvailableList, ParameterSerializers.INT_SERIALIZER);
            response.addParam(RSCommand.ModuleAvailabilityParams.NotAvailableReasons,
                    reasonsNotAvailableList, ParameterSerializers.INT_SERIALIZER);
            sendCommand(response, RemoteStreamType.StreamType_RemoteSupport);
        } else {
            Logging.error(LOGTAG, "handleDiscoverCommand: wrong content");
        }
    }

    private boolean handleSubscribeCommand(Command cmd) {
        boolean handled = false;

        final List<Integer> moduleTypes = cmd.getListParameter(RSCommand.ModuleFeatureParams.ModuleTypes, ParameterSerializers.INT_SERIALIZER);
        final List<Long> moduleFeatureFlags = cmd.getListParameter(RSCommand.ModuleFeatureParams.ModuleFeatureFlags, ParameterSerializers.LONG_SERIALIZER);

        final List<Integer> initiatedModules = new ArrayList<Integer>();
        final List<Long> initiatedModuleFeature = new ArrayList<Long>();
        final List<Integer> initiatedModuleStates = new ArrayList<Integer>();

        // A missing list or a length mismatch between types and flags sends no response at all and
        // returns false.
        if (moduleTypes != null && moduleFeatureFlags != null) {
            if (moduleTypes.size() == moduleFeatureFlags.size()){
                // all modules are requested
                if (moduleTypes.size() == 1 &&
                        RsModuleType.fromId(moduleTypes.get(0)) == RsModuleType.All) {
                    List<RsModule> allModules = getModulesWithoutAll();
                    long featureFlags = moduleFeatureFlags.get(0);
                    moduleTypes.clear();
                    moduleFeatureFlags.clear();
                    for (final RsModule module : allModules) {
                        moduleTypes.add(module.getType().getIntCode());
                        moduleFeatureFlags.add(featureFlags);
                    }
                }
                for (int i = 0; i < moduleTypes.size(); i++) {

                    final RsModuleType type = RsModuleType.fromId(moduleTypes.get(i));
                    if (type != RsModuleType.Undefined)
                    {
                        final RsModule module = getModule(type);
                        if (module != null) {
                            // intersect supported feature flags for this module
                            long clientFlags = module.getFeatureLimit();
                            long serverFlags = moduleFeatureFlags.get(i);
                            // Only flags both sides allow are kept, e.g. limit 0b0110 and
                            // requested 0b0011 give 0b0010; a result of 0 skips the module.
                            long flags = clientFlags & serverFlags;
                            if (flags != 0) {
                                // set flags for module
                                module.setFeatureFlag(flags);
                                // init module
                                ModuleState oldState = module.setRunState(ModuleState.initialized);
                                ModuleState newState = module.getRunState();

                                // a module counts as initialized if it left a stopped state, or stays in error
                                if ((oldState == ModuleState.undefined ||
                                        oldState == ModuleState.stopped ||
                                        oldState == ModuleState.error) &&
                                        oldState != newState ||
                                        (newState == ModuleState.error &&
                                                newState == oldState)) {
                                    initiatedModules.add(module.getType().getIntCode());
                                    initiatedModuleFeature.add(flags);
                                    initiatedModuleStates.add(newState.getValue());
                                    handled = true;
                                } else {
                                    Logging.error(LOGTAG, "init module failed: " + module.getType() +
                                            " - " + oldState);
                                }
                            } else {
                                Logging.warning(LOGTAG, "handleSubscribeCommand: skipping module: " +
                                        clientFlags + " " + serverFlags);
                            }
                        } else {
                            Logging.error(LOGTAG, "handleSubscribeCommand: module not found: " + type);
                        }
                    } else {
                        Logging.error(LOGTAG, "handleSubscribeCommand: unknown module type received: "
                                + moduleTypes.get(i));
                    }
                }
                // When nothing was initialized, one 0 entry per list still answers the peer.
                if (initiatedModules.isEmpty()) {
                    Logging.warning(LOGTAG, "handleSubscribeCommand: could not find matching modules");
                    initiatedModules.add(0);
                    initiatedModuleFeature.add(0L);
                    initiatedModuleStates.add(0);
                }
                Command response = new Command(RSCommand.RSCmdSubscribeModulesResponse);
                response.addParam(RSCommand.ModuleRunParams.ModuleTypes,
                        initiatedModules, ParameterSerializers.INT_SERIALIZER);
                response.addParam(RSCommand.ModuleRunParams.ModuleFeatureFlags,
                        initiatedModuleFeature, ParameterSerializers.LONG_SERIALIZER);
                response.addParam(RSCommand.ModuleRunParams.ModuleRunStates,
                        initiatedModuleStates, ParameterSerializers.INT_SERIALIZER);

                // This reply goes out reliably, while the other responses use sendCommand.
                sendCommandReliable(response, RemoteStreamType.StreamType_RemoteSupport);
            }
        }

        return handled;
    }

    private boolean handleSubscribeConfirmedCommand(Command cmd) {
        boolean handled = false;
        boolean wait = false;

        final List<Integer> moduleTypes = cmd.getListParameter(RSCommand.ModuleTypesOnlyParam.ModuleTypes,
                ParameterSerializers.INT_SERIALIZER);

        final List<Integer> initiatedModules = new ArrayList<Integer>();
        final List<Integer> initiatedModuleStates = new ArrayList<Integer>();

        if (moduleTypes != null) {
            for (int i = 0; i < moduleTypes.size(); i++) {
                final RsModuleType type = RsModuleType.fromId(moduleTypes.get(i));
                if (type != RsModuleType.Undefined) {
                    final RsModule module = getModule(type);
                    if (module != null) {
                        // Modules are only started while the session is in run; otherwise they are
                        // counted as handled but neither started nor listed in the reply.
                        if (getConnectionState() == SessionStateProvider.SessionState.run) {
                            // A screen module that grabs the screen waits for the user's
                            // permission instead of starting now; its status comes later from the
                            // permission callback.
                            if (module instanceof ScreenModule &&
                                    ((ScreenModule) module).isScreenGrabbing()) {
                                wait = true;
                                ((ScreenModule) module).setPermissionCallback(screenPermissionCallback);
                            } else {
                                module.setRunState(ModuleState.started);
                                initiatedModules.add(module.getType().getIntCode());
                                initiatedModuleStates.add(module.getRunState().getValue());
                            }
                        }
                        handled = true;
                    } else {
                        Logging.error(LOGTAG, "handleSubscribeCommand: module not found: " + type);
                    }
                } else {
                    Logging.error(LOGTAG, "handleSubscribeCommand: unknown module type received: " + moduleTypes.get(i));
                }
            }
        }

        // The reply is held back only when the screen module is waiting and no other module was
        // started; otherwise it goes out now, possibly with empty lists, and the screen status
        // follows in a separate reply.
        if (!wait || initiatedModules.size() != 0 || initiatedModuleStates.size() != 0) {
            Command response = new Command(RSCommand.RSCmdSubscribeModulesConfirmedResponse);

            response.addParam(RSCommand.ModuleStatusParams.ModuleTypes,
                    initiatedModules, ParameterSerializers.INT_SERIALIZER);
            response.addParam(RSCommand.ModuleStatusParams.ModuleStates,
                    initiatedModuleStates, ParameterSerializers.INT_SERIALIZER);

            sendCommand(response, RemoteStreamType.StreamType_RemoteSupport);
        }
        else {
            Logging.debug(LOGTAG, "wait for dialog result");
        }

        return handled;
    }

    private void sendScreenModuleStatus(ModuleState state, RsDeniedReason reason) {
        Command response = new Command(RSCommand.RSCmdSubscribeModulesConfirmedResponse);

        final List<Integer> initiatedModules = new ArrayList<Integer>(1);
        final List<Integer> initiatedModuleStates = new ArrayList<Integer>(1);

        initiatedModules.add(RsModuleType.Screen.getIntCode());
        response.addParam(RSCommand.ModuleStatusParams.ModuleTypes,
                initiatedModules, ParameterSerializers.INT_SERIALIZER);

        initiatedModuleStates.add(state.getValue());
        response.addParam(RSCommand.ModuleStatusParams.ModuleStates,
                initiatedModuleStates, ParameterSerializers.INT_SERIALIZER);

        // An error code is attached only for the error state, so the peer sees one type, one state
        // and optionally one reason.
        if (state == ModuleState.error) {
            final List<Integer> errorList = new ArrayList<Integer>(1);
            errorList.add(reason.getValue());
            response.addParam(RSCommand.ModuleStatusParams.ErrorCode, errorList,
                    ParameterSerializers.INT_SERIALIZER);
        }

        sendCommand(response, RemoteStreamType.StreamType_RemoteSupport);
    }

    private boolean handleUnsubscribeCommand(Command cmd) {
        boolean handled = false;

        final List<Integer> moduleTypes = cmd.getListParameter(RSCommand.ModuleTypesParam.ModuleTypes,
                ParameterSerializers.INT_SERIALIZER);
        final List<Integer> stoppedModules = new ArrayList<Integer>();
        if (moduleTypes != null) {
            for (int i = 0; i < moduleTypes.size(); i++) {
                final RsModuleType type = RsModuleType.fromId(moduleTypes.get(i));
                if (type != RsModuleType.Undefined) {
                    final RsModule module = getModule(type);
                    if (module != null) {
                        // Any registered module is set to stopped, whatever its current state, and
                        // its raw id is echoed back.
                        module.setRunState(ModuleState.stopped);
                        stoppedModules.add(moduleTypes.get(i));
                    handled = true;
                    }
                    else {
                        Logging.error(LOGTAG, "handleUnsubscribeCommand: module not found: " + type);
                    }
                }
                else {
                    Logging.error(LOGTAG, "handleUnsubscribeCommand: unknown module type received: "
                            + moduleTypes.get(i));
                }
            }
        }
        // A reply is always sent, even for a null list, with a single 0 when nothing was stopped.
        if (stoppedModules.isEmpty()) {
            Logging.warning(LOGTAG, "handleUnsubscribeCommand: could not find matching modules");
            stoppedModules.add(0);
        }
        Command response = new Command(RSCommand.RSCmdUnsubscribeModulesResponse);

        response.addParam(RSCommand.ModuleTypesAltParam.ModuleTypes,
                stoppedModules, ParameterSerializers.INT_SERIALIZER);
        sendCommand(response, RemoteStreamType.StreamType_RemoteSupport);

        return handled;
    }

    // passed to the first module with the provided-features flag (2) that handles it
    private void handleDiscoverProvidedFeaturesCommand(Command cmd) {
        Iterator<Map.Entry<RsModuleType, RsModule>> iterator = modules.entrySet().iterator();
        while (iterator.hasNext()) {
            RsModule module = iterator.next().getValue();
            if ((module.getFeatureFlags() & 2L) == 2L) {
                if (module.handleCommand(cmd)) {
                    break;
                }
            }
        }
    }

    // passed to the first module with the provided-features flag (2) that handles it
    private void handleRequestProvidedFeaturesCommand(Command cmd) {
        Iterator<Map.Entry<RsModuleType, RsModule>> iterator = modules.entrySet().iterator();
        while (iterator.hasNext()) {
            RsModule module = iterator.next().getValue();
            if ((module.getFeatureFlags() & 2L) == 2L) {
                if (module.handleCommand(cmd)) {
                    break;
                }
            }
        }
    }
}
