/*
 * Holds the login logic shared by every login kind of one session. create picks a concrete login
 * from the type of the session's properties and starts it. onCommand then routes each incoming
 * command to a handler by its TV command type. Subclasses supply version negotiation, the
 * pre-authentication info step, extra client info and the authenticate step, while this class
 * supplies the version check, the standard client-info message and message display.
 * negotiateVersion stores the partner's version in properties.retryCount, which
 * isVersionCompatible reads later, so negotiation has to come before that check.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.ProductVariant;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.CommandListener;
import com.ixnevan.teamviewerlib.bcommands.CommandType;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.callbacks.AuthenticationCallback;
import com.ixnevan.teamviewerlib.callbacks.DialogCallback;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogProvider;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.network.NetworkEnums.OsType;
import com.ixnevan.teamviewerlib.network.ConnectionStatus;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.SessionEvents;
import com.ixnevan.teamviewerlib.session.properties.FileTransferProperties;
import com.ixnevan.teamviewerlib.session.properties.InstantSupportProperties;
import com.ixnevan.teamviewerlib.session.properties.MeetingProperties;
import com.ixnevan.teamviewerlib.session.properties.RemoteControlProperties;
import com.ixnevan.teamviewerlib.session.properties.RemoteSupportProperties;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;
import com.ixnevan.teamviewerlib.session.properties.SupportSessionProperties;
import com.ixnevan.teamviewerlib.settings.Settings;
import com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.BackendFactoryAndroid;

import java.util.Formatter;
import java.util.Locale;

public abstract class BaseAuthenticator implements LoginHandler, CommandListener
{
    /**
     * Read once when the class is initialized. It is the local protocol version that
     * isVersionCompatible compares the negotiated partner version against.
     */
    protected static final int currentVersion = ProtocolVersions.getProtocolVersion();

    protected final SessionController session;
    protected final SessionProperties properties;

    public enum AuthMethod
    {
        Invalid(0),
        Password(1),
        ControlPassword(2),
        MeetingPassword(3),
        ReconnectToken(4),
        LoginToken(5),
        WindowsLogin(6),
        PublicKey(7),
        NearbyAccess(8);

        private final int value;

        public final int getValue()
        {
            return this.value;
        }

        private AuthMethod(int value)
        {
            this.value = value;
        }
    };

    /**
     * Reasons sent along with a denial. fromValue maps a number with no matching constant, such as
     * 99, to Unknown instead of failing.
     */
    public enum RejectReason
    {
        Unknown(0),
        NoIncomingOrBlocked(1),
        NoLanConnection(2),
        BlackListed(3),
        SmartAccessRejected(4),
        SmartAccessPresentationRejected(5),
        TVnotVisible(6),
        VersionIncompatible(7),
        HostedMeeting(8),
        ConnectionModeNotSupported(9),
        MultipleConnectionsNotSupported(10),
        LicenseRequired(11),
        AccessControlDenied(12),
        BuddyAccountVerificationFailed(13);

        private final int value;

        public final int getValue()
        {
            return this.value;
        }

        private RejectReason(int value)
        {
            this.value = value;
        }

        public static RejectReason fromValue(int value)
        {
            for (RejectReason reason : RejectReason.values())
            {
                if (reason.getValue() == value)
                    return reason;
            }

            return RejectReason.Unknown;
        }
    };

    /**
     * fromValue returns None for any number outside 0 to 7, so handleShowMessage treats such codes
     * in its default branch.
     */
    public enum MessageCode
    {
        None(0),

        IncompatibleVersion_Update(1),
        FTNoGUIIsRunning(2),
        IncomingBlockedMeetingRunning(3),
        IncompatibleMeetingVersion(4),
        VideoChat_Blocked(5),
        LicenseRequired(6),
        IncomingBlockedRemoteSupportRunning(7);

        private final int value;

        public final int getValue()
        {
            return this.value;
        }

        private MessageCode(int value)
        {
            this.value = value;
        }

        public static MessageCode fromValue(int value)
        {
            for (MessageCode code : MessageCode.values())
            {
                if (code.getValue() == value)
                    return code;
            }

            return None;
        }
    }

    /**
     * Unlike the other lookups here, fromValue throws IllegalArgumentException for a number with
     * no constant, such as 7.
     */
    public enum AuthResult
    {
        AuthCancelledOrError(0),
        AuthDenied(1),
        AuthOk(2),
        ServerWasRestarted(3),
        RestartElevatedFailed(4),
        ServerWasRestarted_WaitForNotification(5),
        AuthInProgress(6);

        private final int value;

        private AuthResult(int value) {
            this.value = value;
        }

        public static AuthResult fromValue(int value) {
            for (AuthResult result : AuthResult.values()) {
                if (result.value == value) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Invalid value.");
        }
    };

    /**
     * Outcome of negotiateVersion: ProtocolError for malformed data, InvalidVersion for a partner
     * older than the default protocol version.
     */
    public enum NegotiateResult
    {
        Success,
        ProtocolError,
        InvalidVersion
    }

    /**
     * Package-private, so instances come only from create or from subclasses in this package. The
     * session is told of the new login here and of its end in release.
     */
    BaseAuthenticator(SessionController session, SessionProperties properties)
    {
        this.session = session;
        session.dispatchLoginCreated(this);
        this.properties = properties;
    }

    /**
     * Tests the properties type in a fixed order and returns the first match already started, so
     * the order matters if one properties class extends another. Returns null, with nothing
     * started, when no branch matches.
     */
    public static CommandListener create(SessionController session)
    {
        SessionProperties properties = session.getProperties();

        BaseAuthenticator auth = null;
        if (properties instanceof RemoteControlProperties)
        {
            auth = new RemoteSupportOutgoingLogin(session, (RemoteControlProperties) properties);
            auth.start();
        }
        else if (properties instanceof SupportSessionProperties)
        {
            auth = new InstantSupportLogin(session, (SupportSessionProperties) properties);
            auth.start();
        }
        else if (properties instanceof InstantSupportProperties)
        {
            auth = new IncomingInstantSupportLogin(session, (InstantSupportProperties) properties);
            auth.start();
        }
        else if (properties instanceof RemoteSupportProperties)
        {
            // For remote support, the host product variant gets EasyAccessLogin and every other
            // variant gets RemoteSupportLogin.
            if (ProductVariant.isHost)
            {
                auth = new EasyAccessLogin(session, (RemoteSupportProperties) properties);
            }
            else
            {
                auth = new RemoteSupportLogin(session, (RemoteSupportProperties) properties);
            }
            auth.start();
        }
        else if (properties instanceof MeetingProperties)
        {
            auth = new MeetingLogin(session, (MeetingProperties) properties);
            auth.start();
        }
        else if (properties instanceof FileTransferProperties)
        {
            // File transfer uses the plain OutgoingLogin with the properties left uncast.
            auth = new OutgoingLogin(session, properties);
            auth.start();
        }

        return auth;
    }

    /**
     * Tells the session the login finished, then dismisses the current dialog if a dialog callback
     * is registered.
     */
    @Override
    public void release()
    {
        session.dispatchLoginFinished(this);
        DialogCallback dialogCallback = DialogProvider.getDialogCallbacks();
        if (dialogCallback != null)
            dialogCallback.onDialogDismissed();
    }

    abstract void start();

    /**
     * A closed connection at any stage of the login counts as cancelled or failed, whatever the
     * status.
     */
    @Override
    public void onConnectionClosed(ConnectionStatus error)
    {
        Logging.error("Login", "connection error: " + error);
        session.setAuthenticated(AuthResult.AuthCancelledOrError);
    }

    @Override
    public void onTimeout()
    {
        // default: do nothing
    }

    @Override
    public void onCommand(BCommand cmd)
    {
        Logging.info("Login", "received " + cmd.toString());

        // A command that is not already a ParticipantCommand is wrapped, so every handler receives
        // a ParticipantCommand.
        ParticipantCommand pcmd = cmd instanceof ParticipantCommand ? (ParticipantCommand) cmd : new ParticipantCommand(cmd);
        switch (pcmd.getTVCommand()) {
            case TVCmdNegotiateVersion:
                handleNegotiateVersion(pcmd);
                break;
            case TVCmdInfoBeforeAuthentication:
                handleInfoBeforeAuth(pcmd);
                break;
            case TVCmdConnectionMode:
                handleConnectionMode(pcmd);
                break;
            case TVCmdAuthenticate:
                handleAuthenticate(pcmd);
                break;
            case TVCmdShowMessage:
                handleShowMessage(pcmd);
                break;
            case TVCmdNewParticipantUpAndRunning:
                handleNewParticipant(pcmd);
                break;
            // Any other command is only logged, and the login state does not change.
            default:
                Logging.error("Login", "unexpected command " + cmd.toString());
        }
    }

    @Override
    public void onAuthResult(ConfirmationChoice result)
    {
        // default no implementation
    }

    @Override
    public void setAuthenticationCallback(AuthenticationCallback callback)
    {
        // default no implementation
    }

    /**
     * Forwards to setAuthenticationCallback, which subclasses may override; by default the
     * callback is dropped.
     */
    @Override
    public void setCallback(AuthenticationCallback callback)
    {
        setAuthenticationCallback(callback);
    }

    /**
     * Has the same outcome as a closed connection. Nothing is sent to the partner here.
     */
    @Override
    public void deny()
    {
        session.setAuthenticated(AuthResult.AuthCancelledOrError);
    }

    @Override
    public void onUserDecision(ConfirmationChoice confirm)
    {
        // default no implementation: only incoming logins ask the local user
    }

    protected abstract void handleNegotiateVersion(ParticipantCommand cmd);

    protected abstract void handleInfoBeforeAuth(ParticipantCommand cmd);

    /**
     * Returns true only when properties.retryCount holds a value at least currentVersion.
     * negotiateVersion is what sets that value, so before negotiation the test compares whatever
     * retryCount held.
     */
    protected boolean isVersionCompatible()
    {
        return properties.retryCount >= currentVersion;
    }

    protected abstract ParticipantCommand addClientInfo(ParticipantCommand cmd);

    /**
     * Builds TVCmdInfoBeforeAuthentication with the base fields and lets addClientInfo append the
     * subclass fields last, then sends the result. The account fields are included only while the
     * account backend reports a login.
     */
    protected void sendClientInfo()
    {
        ParticipantCommand cmd = new ParticipantCommand(TVCommand.TVCmdInfoBeforeAuthentication);

        Settings settings = Settings.getInstance();
        SessionProperties props = session.getProperties();

        cmd.addParam(TVCommand.ConnectionInitParameter.Version, settings.getVersion());

        cmd.addParam(TVCommand.ConnectionInitParameter.Lang, Settings.getInstance().getLanguage());

        cmd.addParam(TVCommand.ConnectionInitParameter.ConnType, props.connectionType.getValue());

        cmd.addParam(TVCommand.ConnectionInitParameter.OSType, OsType.Android.getValue());

        cmd.addParam(TVCommand.ConnectionInitParameter.OSVersion, Settings.getInstance().getOSVersion());

        // Incoming video chat mode is always announced as unsupported.
        boolean canIncomingVideoChatMode = false;
        cmd.addParam(TVCommand.ConnectionInitParameter.CanVideoChatMode, canIncomingVideoChatMode);

        cmd.addParam(TVCommand.ConnectionInitParameter.MeetingCompatibilityFlags, 2);

        cmd.addParam(TVCommand.ConnectionInitParameter.CanMeetingCommands, true);

        IAccountAndroid account = BackendFactoryAndroid.GetBackendRootAndroid().GetAccount();
        if (account.IsLoggedIn())
        {
            // The login tag comes from getLoginTag and depends on properties.connectionPort.
            LoginHelper.addAccountLogin(cmd, Settings.getInstance().getClientId(), SessionManager.getInstance().getSessionType(),
                    getLoginTag());
            cmd.addParam(TVCommand.ConnectionInitParameter.LegacyAccountName, account.GetDisplayName());
            cmd.addParam(TVCommand.ConnectionInitParameter.BuddyAccountID, (int) account.GetAccountID());
        }

        cmd.addParam(TVCommand.ConnectionInitParameter.DisplayName, HelperFuncs.getDisplayNameOrDevice());

        session.send(addClientInfo(cmd));
    }

    /**
     * Appends the port to the command name; for example, port 1234 gives
     * TVCmdInfoBeforeAuthentication1234.
     */
    private String getLoginTag()
    {
        return "TVCmdInfoBeforeAuthentication" + properties.connectionPort;
    }

    /**
     * Only checks that a Mode parameter is present (kind above zero) and logs an error when it is
     * missing. The mode value itself is not used here.
     */
    protected void handleConnectionMode(BCommand cmd)
    {
        IntValue modeParam = cmd.getIntParam(TVCommand.ModeParameter.Mode);

        if (modeParam.kind > 0)
            return;

        Logging.error("Login", "TVCmdConnectionMode: no mode set");
    }

    protected abstract void handleAuthenticate(ParticipantCommand cmd);

    /**
     * A version-update code shows a fixed localized text, and FTNoGUIIsRunning is only logged. Any
     * other code, including unknown numbers mapped to None, shows the sender's MessageText, and
     * only when that text is not empty.
     */
    protected void handleShowMessage(BCommand cmd)
    {
        IntValue messageNumberParam = cmd.getIntParam(TVCommand.MessageNumberParameter.MessageNumber);

        MessageCode messageCode = MessageCode.fromValue(messageNumberParam.value);

        switch (messageCode)
        {
            case IncompatibleVersion_Update:
                MessageDisplay.showMessage(R.string.tv_NewMajorVersion);
                break;
            case FTNoGUIIsRunning:
                Logging.error("Login", "received_ShowMessage() unexpected HandshakeMessage_FTNoGUIIsRunning");
                break;
            default:
                StringParameter messageTextParam = cmd.getStringParam(TVCommand.MessageNumberParameter.MessageText);
                if (messageTextParam.length > 0)
                {
                    MessageDisplay.showMessage(messageTextParam.data);
                }
                break;
        }
    }

    @Override
    public SessionProperties getProperties() {
        return properties;
    }

    /**
     * Hook for TVCmdNewParticipantUpAndRunning, ignored unless a subclass overrides it.
     */
    protected void handleNewParticipant(BCommand cmd)
    {
        // Default no implementation
    }

    /**
     * Accepts exactly 12 bytes and treats any other length as a ProtocolError. The characters at
     * indices 3 to 5 are parsed as the partner version; for example, "abc123defghi" yields 123. A
     * version below getDefaultProtocolVersion is InvalidVersion, and each outcome reports the
     * matching negotiate event for this session ID.
     */
    protected final NegotiateResult negotiateVersion(byte[] data)
    {
        if (data.length != 12) {
            Logging.error("Login", "negotiateVersion: invalid len=" + data
                    .length + " data=" + new String(data));
            SessionManager.getInstance().reportConnectionState(session.sessionId, SessionEvents.Event.ERROR_NEGOTIATE_VERSION);
            return NegotiateResult.ProtocolError;
        }
        String version = HelperFuncs.toAsciiString(data);
        Logging.info("Login", "Received protocol version " + version);
        if ((version.length() >= 10) && (version.startsWith(""))) {
            String remoteVerStr = version.substring(3, 6);
            int remoteVersion = HelperFuncs.parseIntOrZero(remoteVerStr);
            if (ProtocolVersions.getDefaultProtocolVersion() > remoteVersion) {
                Logging.error("Login", "negotiateVersion: Remote version " + remoteVersion + " too old!");
                SessionManager.getInstance().reportConnectionState(session.sessionId, SessionEvents.Event.ERROR_NEGOTIATE_VERSION);
                return NegotiateResult.InvalidVersion;
            }
            // The partner version is kept in properties.retryCount for the later
            // isVersionCompatible check.
            properties.retryCount = remoteVersion;
            SessionManager.getInstance().reportConnectionState(session.sessionId, SessionEvents.Event.SUCCESS_NEGOTIATE_VERSION);
            return NegotiateResult.Success;
        }
        Logging.error("Login", "negotiateVersion: Invalid remoteversion=" + version);
        SessionManager.getInstance().reportConnectionState(session.sessionId, SessionEvents.Event.ERROR_NEGOTIATE_VERSION);
        return NegotiateResult.ProtocolError;
    }

    /**
     * sendNegotiateVersion turns the result into ASCII bytes for the Data parameter. The Formatter
     * is closed once the text has been written into the buffer.
     */
    protected final String getVersionString()
    {
        StringBuffer str = new StringBuffer();
        Formatter formatter = new Formatter(str, Locale.ENGLISH);
        formatter.format("", 11, 0);
        formatter.close();
        return str.toString();
    }
}
