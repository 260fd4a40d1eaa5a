/*
 * Wraps a ScreenHost as the screen module so the module base class drives it: starting the module
 * starts the host, and stopping the module stops it. A peer can send an expand-grabbing command.
 * The module passes it on to the host as an activation request and answers with a success or
 * failure response once the host reports the permission result. The access flag and the exclusive
 * flag are read from the host each time they are asked for, not cached.
 */
package com.ixnevan.incomingsessionlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.screen.ScreenHost;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResponseResultParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ResultStatus;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.rsmodules.RsModule;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleFeature;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleType;

import java.util.List;

/**
 * Screen sharing module: runs the screen host found by ServerModuleFactory while the module is
 * started, and asks the host's activation (the user's permission) where the host needs it.
 */
class ScreenModule extends RsModule
{
    private static final String TAG = "ModuleScreen";

    /** Lowest major version of the peer that can take part in screen sharing with this module. */
    private static final int MIN_PEER_MAJOR_VERSION = 11;

    /**
     * Set once in the constructor; every lifecycle step and every command goes to this same host.
     */
    private final ScreenHost host;

    public ScreenModule(ScreenHost host, List<RsModuleFeature> features)
    {
        super(RsModuleType.Screen, 3L, features);
        this.host = host;
    }

    public int getScreenIndex()
    {
        return MIN_PEER_MAJOR_VERSION;
    }

    /**
     * The grabbing method flag of the host (1, 2, 4 or 8, after the host's default order); the
     * manager checks it against the license bit of that method.
     */
    public long getAccessControls()
    {
        // Clamping keeps the shift within 0..3. A default order of 2 gives 1 << 2 = 4, an order of
        // 5 is clamped to 3 and gives 8, and an order of -1 is clamped to 0 and gives 1.
        return 1L << Math.max(0, Math.min(3, host.getDefaultOrder()));
    }

    /** An exclusive host grabs the whole screen and needs the user's permission to start. */
    public boolean isScreenGrabbing()
    {
        return host.isExclusive();
    }

    /** Asks the host for activation; the answer goes to the given callback. */
    public void setPermissionCallback(ScreenHost.HostListener callback)
    {
        host.requestActivation(callback);
    }

    @Override
    protected boolean canInitialize()
    {
        // Screen data travels on the stream of the screen sender, not on a module stream.
        return true;
    }

    @Override
    protected boolean canStart()
    {
        // A failed start is logged with the host's name and returned as false to the base class.
        if (!host.start(null))
        {
            Logging.error(TAG, "screen method " + host.getName() + " did not start");
            return false;
        }
        return true;
    }

    @Override
    protected boolean canStop()
    {
        // The host's own result decides whether stopping counts as done.
        return host.stop();
    }

    @Override
    public boolean handleCommand(Command cmd)
    {
        // Commands the base module already handles take priority; only the rest reach the switch
        // below.
        if (super.handleCommand(cmd))
        {
            return true;
        }

        switch (cmd.getCommandType())
        {
            case RSCmdExpandScreenGrabbing:
                // The command counts as handled at once, before the user answers; the response is
                // sent later from the host's callback, on the remote support stream.
                host.requestActivation(new ScreenHost.HostListener()
                {
                    @Override
                    public void onPermissionResult(boolean granted)
                    {
                        Command response = new Command(RSCommand.RSCmdExpandScreenGrabbingResponse);
                        // A granted permission maps to the success status value, and a refusal
                        // maps to failure.
                        response.addParam(ResponseResultParams.result, (granted ? ResultStatus.success : ResultStatus.failure).getValue());
                        sendRsCommand(response, RemoteStreamType.StreamType_RemoteSupport);
                    }
                });
                return true;
            default:
                // Any other command type is reported as not handled.
                return false;
        }
    }
}
