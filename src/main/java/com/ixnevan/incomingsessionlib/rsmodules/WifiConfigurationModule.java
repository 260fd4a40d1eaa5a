/*
 * Serves remote Wi-Fi configuration requests. handleCommand routes each
 * RSCmdWifiConfigurationOperation command to handleOperation, which reads the operation, uuid and
 * optional data parameters. It dispatches to the get, add, change or remove handler, and each
 * handler answers through sendResponse with the request's uuid. Each operation runs only while its
 * module feature is enabled. When the monitor feature is enabled, canStart registers a
 * LocalMonitor listener that pushes the full configuration list on every change, and canStop
 * unregisters it. All replies go out on the configuration stream chosen in canInitialize.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigEntry;
import com.ixnevan.incomingsessionlib.deviceconfiguration.WifiConfigHelper;
import com.ixnevan.incomingsessionlib.json.JsonFactory;
import com.ixnevan.incomingsessionlib.json.JsonParser;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorListener;
import com.ixnevan.incomingsessionlib.monitor.local.LocalMonitor;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WifiConfigurationModule extends RsModule
{
    private static final String LOG_TAG = "ModuleWifiConfiguration";
    /**
     * Identifies this module's listener in LocalMonitor. canStart registers and canStop
     * unregisters under this same key, so it must stay fixed for the object's life.
     */
    private final int listenerKey = this.hashCode();

    /**
     * Ignores the monitor payload and re-reads every configuration. It sends them as a Get reply
     * whose uuid is the monitor feature's name rather than a request uuid, which separates pushed
     * updates from answers to requests.
     */
    private final MonitorListener monitorListener = new MonitorListener()
    {
        @Override
        public void onMonitorData(int monitorKey, MonitorId monitorId, MonitorData monitorData)
        {
            sendConfigurations(RsModuleFeature.MWC_MONITOR_CONFIGURATIONS.name());
        }
    };

    public WifiConfigurationModule()
    {
        // Advertises the fixed list from getFeatures; whether a given feature is enabled is
        // checked later through isFeatureEnabled.
        super(RsModuleType.WifiConfiguration, 3, getFeatures());
    }

    @Override
    protected boolean canInitialize()
    {
        // sendResponse reads this value back through getStreamType, so every reply of this module
        // goes out on the configuration stream.
        setStreamType(RemoteStreamType.StreamType_RS_Configuration);
        return true;
    }

    @Override
    protected boolean canStart()
    {
        // A failed registration makes canStart return false. Without the monitor feature no
        // listener is needed and start succeeds.
        if (isFeatureEnabled(RsModuleFeature.MWC_MONITOR_CONFIGURATIONS))
        {
            return LocalMonitor.getInstance().registerListener(MonitorId.WifiConfigs, listenerKey, monitorListener);
        }
        return true;
    }

    @Override
    protected boolean canStop()
    {
        // Unregisters without checking the feature, so it also runs when canStart registered
        // nothing.
        LocalMonitor.getInstance().unregisterListener(MonitorId.WifiConfigs, listenerKey);
        return true;
    }

    @Override
    public boolean handleToolCommand(ParticipantCommand command)
    {
        // Only the base class handles tool commands; this module adds none of its own.
        if (super.handleToolCommand(command))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean handleCommand(Command command)
    {
        // The base class gets the first chance. Only a command it leaves unhandled reaches the
        // switch, and any type other than the operation command is reported as not handled.
        if (super.handleCommand(command))
        {
            return true;
        }

        switch (command.getCommandType())
        {
            case RSCmdWifiConfigurationOperation:
                handleOperation(command);
                return true;
            default:
                return false;
        }
    }

    private void handleOperation(Command command)
    {
        IntValue paramOperation = command.getIntParam(RSCommand.OperationParams.operation);
        // A kind of zero or less means the parameter was absent. The reply then has no uuid, so
        // sendResponse sends an empty one.
        if (paramOperation.kind <= 0)
        {
            Logging.c(LOG_TAG, "Parameter operation is missing");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.missingParameter, null, null, Operation.Unknown, null);
            return;
        }

        // A value that matches no feature id becomes Operation.Unknown, which still passes the
        // uuid check and is answered in the switch's default branch.
        Operation operation = Operation.fromFeatureId(paramOperation.value);

        StringParameter paramUUID = command.getStringParam(RSCommand.OperationParams.uuid);
        // The uuid check runs before the operation switch. So a request with a valid operation but
        // no uuid is answered with missingParameter and an empty uuid, because null is passed on.
        if (paramUUID.length <= 0)
        {
            Logging.c(LOG_TAG, "Parameter uuid is missing");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.missingParameter, null, null, operation, null);
            return;
        }
        String uuid = paramUUID.data;

        StringParameter paramData = command.getStringParam(RSCommand.OperationParams.data);
        String data = null;
        // Data stays null when absent. Add, change and remove reject null with missingParameter,
        // while Get never reads it.
        if (paramData.length > 0)
        {
            data = paramData.data;
        }

        // Each case answers invalidParameter when its feature is disabled and echoes the uuid, so
        // the reply can still be matched to its request.
        switch (operation)
        {
            case Get:
                if (isFeatureEnabled(RsModuleFeature.MWC_GET_WIFI_CONFIGURATIONS))
                {
                    sendConfigurations(uuid);
                }
                else
                {
                    Logging.c(LOG_TAG, "Feature GET is not provided!");
                    sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
                }
                break;
            case Add:
                if (isFeatureEnabled(RsModuleFeature.MWC_ADD_WIFI_CONFIGURATION))
                {
                    addConfigurations(uuid, data);
                }
                else
                {
                    Logging.c(LOG_TAG, "Feature ADD is not provided!");
                    sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
                }
                break;
            case Change:
                if (isFeatureEnabled(RsModuleFeature.MWC_CHANGE_WIFI_CONFIGURATION))
                {
                    changeConfigurations(uuid, data);
                }
                else
                {
                    Logging.c(LOG_TAG, "Feature CHANGE is not provided!");
                    sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
                }
                break;
            case Remove:
                if (isFeatureEnabled(RsModuleFeature.MWC_REMOVE_WIFI_CONFIGURATION))
                {
                    removeConfigurations(uuid, data);
                }
                else
                {
                    Logging.c(LOG_TAG, "Feature REMOVE is not provided!");
                    sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
                }
                break;
            default:
                Logging.c(LOG_TAG, "Unknown operation!");
                sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
                break;
        }
    }

    private void sendConfigurations(String uuid)
    {
        // A null list from the helper yields a failure reply with no data. Entries that fail JSON
        // conversion are logged and dropped while the reply stays success; for example, three
        // entries with one unconvertible send a two-element array.
        List<WifiConfigEntry> configEntries = WifiConfigHelper.getConfigurations();
        String dataString = null;

        RSCommand.ResultStatus result = RSCommand.ResultStatus.failure;
        if (configEntries != null)
        {
            List<JSONObject> objects = new ArrayList<>(configEntries.size());
            for (WifiConfigEntry configEntry : configEntries)
            {
                JSONObject config = JsonFactory.createWifiConfiguration(configEntry);
                if (config != null)
                {
                    objects.add(config);
                }
                else
                {
                    Logging.c(LOG_TAG, "Could not create JSONWifiConfiguration");
                }
            }

            JSONArray array = JsonFactory.listToJsonArray(objects);
            dataString = array.toString();
            result = RSCommand.ResultStatus.success;
        }
        else
        {
            Logging.c(LOG_TAG, "Could not get wifi configurations");
        }

        // The operation is Get in every case, including monitor pushes, and the error code is
        // never set, even on failure.
        sendResponse(result, null, null, uuid, Operation.Get, dataString);
    }

    private void addConfigurations(String uuid, String jsonString)
    {
        Operation operation = Operation.Add;

        if (jsonString == null)
        {
            Logging.c(LOG_TAG, "received ADD command without data!");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.missingParameter, null, uuid, operation, null);
            return;
        }

        // An unparsable string and an empty array both end here with invalidParameter before any
        // configuration is touched.
        List<JSONObject> objects = JsonParser.parseObjectList(jsonString);
        if (objects == null || objects.size() <= 0)
        {
            Logging.d(LOG_TAG, "Could not parse JSONArray!");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
            return;
        }

        RSCommand.ResultStatus result = RSCommand.ResultStatus.success;
        RSCommand.ErrorCode errorCode = null;
        // Every entry is attempted even after a failure, and the reply carries the error code of
        // the last failing entry. For example, if the first entry fails to parse and the second
        // fails to add, the reply is failure with unknown; entries already added stay added.
        for (JSONObject jsonObject : objects)
        {
            WifiConfigEntry configEntry = JsonParser.parseWifiConfiguration(jsonObject);
            if (configEntry != null)
            {
                if (WifiConfigHelper.addConfiguration(configEntry))
                {
                    // Each successful add raises an info event with its SSID, even when other
                    // entries in the same batch fail.
                    triggerInfo(RsInfoLevel.Info, R.string.tv_rs_event_wifi_added, configEntry.getSsid());
                }
                else
                {
                    Logging.c(LOG_TAG, "Could not add WifiConfiguration!");
                    result = RSCommand.ResultStatus.failure;
                    errorCode = RSCommand.ErrorCode.unknown;
                }
            }
            else
            {
                Logging.d(LOG_TAG, "Could not parse WifiConfiguration!");
                result = RSCommand.ResultStatus.failure;
                errorCode = RSCommand.ErrorCode.invalidParameter;
            }
        }

        sendResponse(result, errorCode, null, uuid, operation, null);
    }

    private void changeConfigurations(String uuid, String jsonString)
    {
        Operation operation = Operation.Change;

        if (jsonString == null)
        {
            Logging.c(LOG_TAG, "received CHANGE command without data!");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.missingParameter, null, uuid, operation, null);
            return;
        }

        List<JSONObject> objects = JsonParser.parseObjectList(jsonString);
        if (objects == null || objects.size() <= 0)
        {
            Logging.d(LOG_TAG, "Could not parse JSONArray!");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
            return;
        }

        RSCommand.ResultStatus result = RSCommand.ResultStatus.success;
        RSCommand.ErrorCode errorCode = null;
        // Same rules as in addConfigurations, using updateConfiguration. The last failing entry
        // decides the error code, and successful changes are kept and reported one by one.
        for (JSONObject jsonObject : objects)
        {
            WifiConfigEntry configEntry = JsonParser.parseWifiConfiguration(jsonObject);
            if (configEntry != null)
            {
                if (WifiConfigHelper.updateConfiguration(configEntry))
                {
                    triggerInfo(RsInfoLevel.Info, R.string.tv_rs_event_wifi_changed, configEntry.getSsid());
                }
                else
                {
                    Logging.c(LOG_TAG, "Could not change WifiConfiguration!");
                    result = RSCommand.ResultStatus.failure;
                    errorCode = RSCommand.ErrorCode.unknown;
                }
            }
            else
            {
                Logging.d(LOG_TAG, "Could not parse WifiConfiguration!");
                result = RSCommand.ResultStatus.failure;
                errorCode = RSCommand.ErrorCode.invalidParameter;
            }
        }

        sendResponse(result, errorCode, null, uuid, operation, null);
    }

    private void removeConfigurations(String uuid, String jsonString)
    {
        Operation operation = Operation.Remove;

        if (jsonString == null)
        {
            Logging.c(LOG_TAG, "received REMOVE command without data!");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.missingParameter, null, uuid, operation, null);
            return;
        }

        List<JSONObject> objects = JsonParser.parseObjectList(jsonString);
        if (objects == null || objects.size() <= 0)
        {
            Logging.d(LOG_TAG, "Could not parse JSONArray!");
            sendResponse(RSCommand.ResultStatus.failure, RSCommand.ErrorCode.invalidParameter, null, uuid, operation, null);
            return;
        }

        RSCommand.ResultStatus result = RSCommand.ResultStatus.success;
        RSCommand.ErrorCode errorCode = null;
        for (JSONObject jsonObject : objects)
        {
            WifiConfigEntry configEntry = JsonParser.parseWifiConfiguration(jsonObject);
            if (configEntry != null)
            {
                // Only the network id of the parsed entry is used; other fields in the JSON object
                // do not affect removal.
                final int networkId = configEntry.getNetworkId();
                // get ssid before network is removed from device
                String ssid = WifiConfigHelper.getSsid(networkId);

                // The currently connected network is never removed. It is marked
                // deniedBySelfProtection and the loop moves on, so a later failure in the same
                // batch can overwrite that code.
                if (WifiConfigHelper.isConnected(networkId))
                {
                    Logging.d(LOG_TAG, "Prevented removing the active wifi config");
                    result = RSCommand.ResultStatus.failure;
                    errorCode = RSCommand.ErrorCode.deniedBySelfProtection;
                    continue;
                }

                if (WifiConfigHelper.removeConfiguration(networkId))
                {
                    // A failed SSID lookup still produces the event, with an empty name.
                    triggerInfo(RsInfoLevel.Info, R.string.tv_rs_event_wifi_removed, ssid == null ? "" : ssid);
                }
                else
                {
                    Logging.c(LOG_TAG, "Could not remove WifiConfiguration!");
                    result = RSCommand.ResultStatus.failure;
                    errorCode = RSCommand.ErrorCode.unknown;
                }
            }
            else
            {
                Logging.d(LOG_TAG, "Could not parse WifiConfiguration!");
                result = RSCommand.ResultStatus.failure;
                errorCode = RSCommand.ErrorCode.invalidParameter;
            }
        }

        sendResponse(result, errorCode, null, uuid, operation, null);
    }

    /**
     * Builds the reply command. Result, uuid and operation are always added, with failure and an
     * empty uuid substituted for null. resultCode, resultDescription and data are added only when
     * non-null. operation must be non-null because its feature id is read without a check.
     */
    private void sendResponse(RSCommand.ResultStatus result, RSCommand.ErrorCode errorCode, String errorDescription, String uuid, Operation operation, String data)
    {
        if (result == null)
        {
            Logging.d(LOG_TAG, "sendResponse(): Result is mandatory!");
            result = RSCommand.ResultStatus.failure;
        }
        if (uuid == null)
        {
            Logging.d(LOG_TAG, "sendResponse(): uuid is mandatory!");
            uuid = "";
        }

        Command cmd = new Command(RSCommand.RSCmdWifiConfigurationOperationResponse);
        cmd.addParam(RSCommand.OperationResultParams.result, result.getValue());
        if (errorCode != null)
        {
            cmd.addParam(RSCommand.OperationResultParams.resultCode, errorCode.getValue());
        }
        if (errorDescription != null)
        {
            cmd.addParam(RSCommand.OperationResultParams.resultDescription, errorDescription);
        }
        cmd.addParam(RSCommand.OperationResultParams.uuid, uuid);
        cmd.addParam(RSCommand.OperationResultParams.operation, operation.getFeatureId());
        if (data != null)
        {
            cmd.addParam(RSCommand.OperationResultParams.data, data);
        }

        sendRsCommand(cmd, getStreamType());
    }

    /**
     * Capabilities advertised at construction. Of these, this class consults only the four
     * operation features and the monitor feature through isFeatureEnabled.
     */
    private static ArrayList<RsModuleFeature> getFeatures()
    {
        ArrayList<RsModuleFeature> features = new ArrayList<>(12);
        features.add(RsModuleFeature.MWC_SSID);
        features.add(RsModuleFeature.MWC_ENCRYPTION_TYPE);
        features.add(RsModuleFeature.MWC_PASSWORD);
        features.add(RsModuleFeature.MWC_IDENTIFIER);
        features.add(RsModuleFeature.MWC_ANY);
        features.add(RsModuleFeature.MWC_OPEN);
        features.add(RsModuleFeature.MWC_WEP);
        features.add(RsModuleFeature.MWC_WPA_WPA2_PSK);
        features.add(RsModuleFeature.MWC_GET_WIFI_CONFIGURATIONS);
        features.add(RsModuleFeature.MWC_ADD_WIFI_CONFIGURATION);
        features.add(RsModuleFeature.MWC_CHANGE_WIFI_CONFIGURATION);
        features.add(RsModuleFeature.MWC_REMOVE_WIFI_CONFIGURATION);
        features.add(RsModuleFeature.MWC_MONITOR_CONFIGURATIONS);
        return features;
    }

    /**
     * Ties each operation to its feature's wire value, so the same number identifies the operation
     * in the request's operation parameter and in the reply.
     */
    enum Operation
    {
        Unknown(RsModuleFeature.MODULE_ALL_NO_FEATURES), Get(RsModuleFeature.MWC_GET_WIFI_CONFIGURATIONS),
        Add(RsModuleFeature.MWC_ADD_WIFI_CONFIGURATION), Change(RsModuleFeature.MWC_CHANGE_WIFI_CONFIGURATION),
        Remove(RsModuleFeature.MWC_REMOVE_WIFI_CONFIGURATION);

        private final int featureId;

        Operation(RsModuleFeature feature)
        {
            featureId = feature.getValue();
        }

        public final int getFeatureId()
        {
            return featureId;
        }

        /**
         * Linear search over all constants. Any id that matches no constant yields Unknown, which
         * handleOperation answers with invalidParameter after the uuid check.
         */
        public static final Operation fromFeatureId(int featureId)
        {
            Operation[] values = Operation.values();
            for (Operation value : values)
            {
                if (value.getFeatureId() == featureId)
                {
                    return value;
                }
            }

            return Unknown;
        }
    }
}
