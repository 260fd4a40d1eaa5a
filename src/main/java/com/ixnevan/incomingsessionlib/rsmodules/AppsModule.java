package com.ixnevan.incomingsessionlib.rsmodules;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.monitor.MonitorId;
import com.ixnevan.incomingsessionlib.monitor.MonitorListener;
import com.ixnevan.incomingsessionlib.monitor.local.LocalMonitor;
import com.ixnevan.incomingsessionlib.monitor.local.data.PackageChangeEvent;
import com.ixnevan.incomingsessionlib.monitor.monitordata.MonitorData;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.DataResponseParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ErrorCode;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ImageFormat;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.InstallChangeType;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeyOnlyParam;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeyResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeyScreenshotParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.KeyUuidParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResponseResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResultStatus;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.UriParams;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the installed apps, sends their icons, hands install and removal requests to the system
 * installer, and reports installed, replaced and removed packages while started.
 */
class AppsModule extends RsModule
{
    private static final String TAG = "ModuleApps";

    private final int listenerId = hashCode();

    private final MonitorListener appEventListener = new MonitorListener()
    {
        @Override
        public void onMonitorData(int peerId, MonitorId id, MonitorData data)
        {
            PackageChangeEvent event = (PackageChangeEvent) data.getValue();
            sendAppStateUpdate(event.getPackageName(), event.getChangeType());
        }
    };

    public AppsModule()
    {
        super(RsModuleType.Apps, 3L, createFeatures());
    }

    private static ArrayList<RsModuleFeature> createFeatures()
    {
        ArrayList<RsModuleFeature> features = new ArrayList<RsModuleFeature>(8);
        features.add(RsModuleFeature.MA_NAME);
        features.add(RsModuleFeature.MA_INSTALL_DATE);
        features.add(RsModuleFeature.MA_UPDATE_DATE);
        features.add(RsModuleFeature.MA_VERSION_CODE);
        features.add(RsModuleFeature.MA_VERSION_NAME);
        features.add(RsModuleFeature.MA_FUNC_GETICON);
        features.add(RsModuleFeature.MA_FUNC_INSTALL_APP);
        features.add(RsModuleFeature.MA_FUNC_REMOVE_APPS);
        return features;
    }

    @Override
    protected boolean canInitialize()
    {
        setStreamType(RemoteStreamType.StreamType_RS_Apps);
        return true;
    }

    @Override
    protected boolean canStart()
    {
        return LocalMonitor.getInstance().registerListener(MonitorId.AppEvents, listenerId, appEventListener);
    }

    @Override
    protected boolean canStop()
    {
        LocalMonitor.getInstance().unregisterListener(MonitorId.AppEvents, listenerId);
        return true;
    }

    @Override
    public boolean handleCommand(final Command cmd)
    {
        if (super.handleCommand(cmd))
        {
            return true;
        }

        switch (cmd.getCommandType())
        {
            case RSCmdGetInstalledApps:
                // Reading every package is slow, so it runs off the command thread.
                Dispatcher.CACHEDTHREADPOOL.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sendInstalledApps();
                    }
                });
                return true;
            case RSCmdGetIcon:
                handleGetIcon(cmd);
                return true;
            case RSCmdInstallApp:
                handleInstallApp(cmd);
                return true;
            case RSCmdRemoveApp:
                handleRemoveApp(cmd);
                return true;
            default:
                return false;
        }
    }

    private ModuleState createAppState(PackageManager pm, PackageInfo info)
    {
        ModuleState state = new ModuleState(info.packageName, getEnabledFeatures().size());
        if (isFeatureEnabled(RsModuleFeature.MA_NAME))
            state.putParam(RsModuleFeature.MA_NAME, String.valueOf(pm.getApplicationLabel(info.applicationInfo)));
        if (isFeatureEnabled(RsModuleFeature.MA_INSTALL_DATE))
            state.putParam(RsModuleFeature.MA_INSTALL_DATE, info.firstInstallTime);
        if (isFeatureEnabled(RsModuleFeature.MA_UPDATE_DATE))
            state.putParam(RsModuleFeature.MA_UPDATE_DATE, info.lastUpdateTime);
        if (isFeatureEnabled(RsModuleFeature.MA_VERSION_CODE))
            state.putParam(RsModuleFeature.MA_VERSION_CODE, info.versionCode);
        if (isFeatureEnabled(RsModuleFeature.MA_VERSION_NAME) && info.versionName != null)
            state.putParam(RsModuleFeature.MA_VERSION_NAME, info.versionName);
        return state;
    }

    private void sendInstalledApps()
    {
        Command response = new Command(RSCommand.RSCmdGetInstalledAppsResponse);
        PackageManager pm = AppContextHelper.getContext().getPackageManager();
        ModuleRegistry apps = new ModuleRegistry();
        try
        {
            for (PackageInfo info : pm.getInstalledPackages(0))
            {
                apps.addModule(createAppState(pm, info));
            }
            response.addParam(DataResponseParams.result, ResultStatus.success.getValue());
            response.addParam(DataResponseParams.data, apps.toJson().toString());
        }
        catch (JSONException e)
        {
            Logging.error(TAG, "sendInstalledApps(): could not build JSON");
            response.addParam(DataResponseParams.result, ResultStatus.failure.getValue());
        }
        sendRsCommand(response, getStreamType());
    }

    private void handleGetIcon(Command cmd)
    {
        Command response = new Command(RSCommand.RSCmdGetIconResponse);
        StringParameter key = cmd.getStringParam(KeyOnlyParam.key);
        ModuleUtils.IconImage icon = null;
        if (!isFeatureEnabled(RsModuleFeature.MA_FUNC_GETICON))
        {
            response.addParam(KeyScreenshotParams.resultCode, ErrorCode.invalidParameter.getValue());
        }
        else if (!key.hasData())
        {
            response.addParam(KeyScreenshotParams.resultCode, ErrorCode.missingParameter.getValue());
        }
        else
        {
            response.addParam(KeyScreenshotParams.key, key.data);
            icon = ModuleUtils.getAppIcon(AppContextHelper.getContext().getPackageManager(), key.data, 36, 36);
            if (icon == null)
                response.addParam(KeyScreenshotParams.resultCode, ErrorCode.packageNotFound.getValue());
        }

        if (icon != null)
        {
            response.addParam(KeyScreenshotParams.result, ResultStatus.success.getValue());
            response.addParam(KeyScreenshotParams.format, ImageFormat.png.getValue());
            response.addParam(KeyScreenshotParams.data, icon.data);
            response.addParam(KeyScreenshotParams.width, icon.width);
            response.addParam(KeyScreenshotParams.height, icon.height);
        }
        else
        {
            response.addParam(KeyScreenshotParams.result, ResultStatus.failure.getValue());
        }
        sendRsCommand(response, getStreamType());
    }

    /** Opens the system installer for the given package file; the user completes the install. */
    private void handleInstallApp(Command cmd)
    {
        Command response = new Command(RSCommand.RSCmdInstallAppResponse);
        StringParameter uri = cmd.getStringParam(UriParams.uri);
        StringParameter uuid = cmd.getStringParam(UriParams.uuid);
        ErrorCode error = null;
        if (!isFeatureEnabled(RsModuleFeature.MA_FUNC_INSTALL_APP))
            error = ErrorCode.invalidParameter;
        else if (!uri.hasData())
            error = ErrorCode.missingParameter;
        else
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(uri.data), "application/vnd.android.package-archive");
            error = startSystemActivity(intent);
        }
        response.addParam(ResponseResultParams.result, (error == null ? ResultStatus.success : ResultStatus.failure).getValue());
        if (error != null)
            response.addParam(ResponseResultParams.resultCode, error.getValue());
        if (uuid.hasData())
            response.addParam(ResponseResultParams.uuid, uuid.data);
        sendRsCommand(response, getStreamType());
    }

    /** Opens the system uninstaller for the package; the user confirms the removal. */
    private void handleRemoveApp(Command cmd)
    {
        Command response = new Command(RSCommand.RSCmdRemoveAppResponse);
        StringParameter key = cmd.getStringParam(KeyUuidParams.key);
        StringParameter uuid = cmd.getStringParam(KeyUuidParams.uuid);
        ErrorCode error = null;
        if (!isFeatureEnabled(RsModuleFeature.MA_FUNC_REMOVE_APPS))
            error = ErrorCode.invalidParameter;
        else if (!key.hasData())
            error = ErrorCode.missingParameter;
        else if (key.data.equals(AppContextHelper.getContext().getPackageName()))
            error = ErrorCode.deniedBySelfProtection;
        else
            error = startSystemActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + key.data)));

        response.addParam(KeyResultParams.result, (error == null ? ResultStatus.success : ResultStatus.failure).getValue());
        if (error != null)
            response.addParam(KeyResultParams.resultCode, error.getValue());
        if (key.hasData())
            response.addParam(KeyResultParams.key, key.data);
        if (uuid.hasData())
            response.addParam(KeyResultParams.uuid, uuid.data);
        sendRsCommand(response, getStreamType());
    }

    private static ErrorCode startSystemActivity(Intent intent)
    {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            AppContextHelper.startActivity2(intent);
            return null;
        }
        catch (RuntimeException e)
        {
            Logging.error(TAG, "could not start " + intent.getAction() + ": " + e.getMessage());
            return ErrorCode.unknown;
        }
    }

    private void sendAppStateUpdate(String packageName, PackageChangeEvent.PackageChangeType type)
    {
        InstallChangeType change;
        JSONObject json;
        try
        {
            switch (type)
            {
                case installed:
                case replaced:
                    change = type == PackageChangeEvent.PackageChangeType.installed ? InstallChangeType.installed : InstallChangeType.replaced;
                    PackageManager pm = AppContextHelper.getContext().getPackageManager();
                    ModuleRegistry apps = new ModuleRegistry();
                    apps.addModule(createAppState(pm, pm.getPackageInfo(packageName, 0)));
                    json = apps.toJson();
                    break;
                case removed:
                    change = InstallChangeType.removed;
                    json = ModuleUtils.nullValuesJson(Collections.singletonList(packageName));
                    break;
                default:
                    return;
            }
        }
        catch (PackageManager.NameNotFoundException | JSONException e)
        {
            Logging.error(TAG, "sendAppStateUpdate(): " + packageName + ": " + e.getMessage());
            return;
        }
        Command update = new Command(RSCommand.RSCmdAppStateUpdate);
        update.addParam(change, json.toString());
        sendRsCommand(update, getStreamType());
    }
}
