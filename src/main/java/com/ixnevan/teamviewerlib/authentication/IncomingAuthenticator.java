/*
 * Runs the side of a login that accepts or denies the partner. start sends this side's version,
 * and the partner's version reply is checked by negotiateVersion and answered with client info on
 * success. The partner's TVCmdInfoBeforeAuthentication is then checked for version, screen-sharing
 * feature flags, connection type, preferred mode and license, and onModeConfirmed runs if all of
 * them pass. TVCmdAuthenticate goes to the subclass's handleCommand, and a subclass calls
 * expectConnectionMode so that the next TVCmdConnectionMode marks the session AuthOk.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.ProductVariant;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.CommandType;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterFlag;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.LongValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.definitions.SettingsHolder;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.NetworkEnums.OsType;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.SessionEvents;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

abstract class IncomingAuthenticator extends BaseAuthenticator
{
    /**
     * Set by expectConnectionMode and cleared when the expected TVCmdConnectionMode arrives, so
     * each call lets one mode command complete authentication.
     */
    private boolean modeExpected = false;

    IncomingAuthenticator(SessionController session, SessionProperties properties)
    {
        super(session, properties);
    }

    @Override
    void start()
    {
        sendNegotiateVersion();
    }

    /**
     * InvalidVersion only shows the version error and returns, leaving the authentication state
     * unchanged. Any other failure shows the negotiation-failed text and sets
     * AuthCancelledOrError.
     */
    @Override
    protected void handleNegotiateVersion(ParticipantCommand cmd)
    {
        byte[] data = cmd.getByteArrayParam(TVCommand.DataParameter.Data).data;
        NegotiateResult result = negotiateVersion(data);
        if (result == NegotiateResult.Success)
        {
            sendClientInfo();
            return;
        }

        if (result == NegotiateResult.InvalidVersion)
        {
            showVersionError();
            return;
        }

        MessageDisplay.showMessage(R.string.tv_protocolNegotiationFailed);
        Logging.error("LoginIncoming", "onTVCmdNegotiateVersion negotiation failed");
        session.setAuthenticated(AuthResult.AuthCancelledOrError);
    }

    /**
     * Adds LicenseFeatures only when the stored value is nonzero, and always adds this side's
     * connection type as ServerConnType.
     */
    @Override
    protected ParticipantCommand addClientInfo(ParticipantCommand cmd)
    {
        int licenseFeatures = SettingsHolder.getInstance().getFirstValue();
        if (licenseFeatures != 0)
            cmd.addParam(TVCommand.ConnectionInitParameter.LicenseFeatures, licenseFeatures);
        cmd.addParam(TVCommand.ConnectionInitParameter.ServerConnType, properties.connectionType.getValue());
        return cmd;
    }

    /**
     * Formats the localized version-failure text with currentVersion as its only argument.
     */
    private void showVersionError()
    {
        Object[] versionArg = {Integer.valueOf(currentVersion)};
        String text = AppContextHelper.getFormattedString(R.string.tv_connectFailedVersion, versionArg);
        MessageDisplay.showMessage(text);
    }

    @Override
    protected void handleInfoBeforeAuth(ParticipantCommand cmd)
    {
        // Relies on the retryCount set during handleNegotiateVersion. The host variant skips the
        // local message but still sends the denial to the partner.
        if (!isVersionCompatible())
        {
            if (!ProductVariant.isHost)
                showVersionError();

            int messageID = R.string.tv_errorMessage_PARTNER_NEW_MAJOR_VERSION;
            SessionEvents.Event sessionEvent = SessionEvents.Event.ERROR_NEGOTIATE_VERSION;
            denyWithMessage(MessageCode.IncompatibleVersion_Update, messageID, RejectReason.VersionIncompatible, sessionEvent);
            return;
        }

        // Only a present parameter (kind above zero) is stored in SettingsHolder. The value read
        // here is also what the license bit test below uses.
        IntValue licenseFeaturesParam = cmd.getIntParam(TVCommand.ConnectionInitParameter.LicenseFeatures);
        int licenseFeatures = licenseFeaturesParam.value;
        if (licenseFeaturesParam.kind > 0) {
            SettingsHolder.getInstance().setFirstValue(licenseFeatures);
        }

        // The partner's name, account ID and OS type overwrite the session properties only when
        // they are sent.
        StringParameter displayNameParam = cmd.getStringParam(TVCommand.ConnectionInitParameter.DisplayName);
        if (displayNameParam.length > 0) {
            properties.name = displayNameParam.data;
        }

        IntValue buddyAccountIdParam = cmd.getIntParam(TVCommand.ConnectionInitParameter.BuddyAccountID);
        if (buddyAccountIdParam.kind > 0) {
            properties.accountId = buddyAccountIdParam.value;
        }

        IntValue remoteOsParam = cmd.getIntParam(TVCommand.ConnectionInitParameter.OSType);
        if (remoteOsParam.kind > 0) {
            properties.networkState = OsType.fromValue(remoteOsParam.value);
        }

        LongValue rsFeatureFlagsParam = cmd.getLongParam(TVCommand.ConnectionInitParameter.RSFeatureFlags);
        // An absent flags parameter counts as 0, and 0 fails the screen-sharing check below.
        long rsFeatureFlags = rsFeatureFlagsParam.kind > 0 ? rsFeatureFlagsParam.value : 0;

        // the partner has to announce all three feature bits 0x1, 0x4 and 0x8
        if (ProductVariant.isScreenSharingSdk && (rsFeatureFlags & 0xD) != 13)
        {
            // For example, flags 0x7 masked with 0xD give 0x5, which is not 13, so the partner is
            // denied; flags 0xF give 0xD and pass.
            Logging.error("LoginIncoming", "partner does not support connections to screen sharing sdk");
            denyWithMessage(MessageCode.IncompatibleVersion_Update, R.string.tv_IDS_STATUS_INCOMPATIBLE, RejectReason.VersionIncompatible, SessionEvents.Event.ERROR_NEGOTIATE_VERSION);
            return;
        }

        IntValue connTypeParam = cmd.getIntParam(TVCommand.ConnectionInitParameter.ConnType);

        // Only RemoteControl or RemoteSupport, sent as a present parameter, gets past this point.
        // Anything else is denied as an unsupported connection mode.
        boolean isInvalidConnType = connTypeParam.kind <= 0;
        boolean isConnTypeSupported = connTypeParam.value == ConnectionMode.RemoteControl.getValue() || connTypeParam.value == ConnectionMode.RemoteSupport.getValue();

        if (isConnTypeSupported && !isInvalidConnType)
        {
            IntValue prefModeParam = cmd.getIntParam(TVCommand.ConnectionInitParameter.PreferredConnectionMode);

            // Even with a RemoteControl connection type, the preferred mode has to be present and
            // has to be RemoteSupport.
            boolean isPreferredModeMissing = prefModeParam.kind <= 0;
            boolean isPreferredModeRS = prefModeParam.value == ConnectionMode.RemoteSupport.getValue();

            if (isPreferredModeMissing || !isPreferredModeRS)
            {
                Logging.error("LoginIncoming", "preferred connection mode is missing or not RS");
                denyWithMessage(BaseAuthenticator.MessageCode.IncompatibleVersion_Update, R.string.tv_errorMessage_PARTNER_NEW_MAJOR_VERSION, BaseAuthenticator.RejectReason.VersionIncompatible, SessionEvents.Event.ERROR_UNSUPPORTED_CONNECTION_TYPE);
                return;
            }

            // Bit 0x10000 of the license features read above must be set to go on. Otherwise a
            // license-required denial follows.
            if ((0x10000 & licenseFeatures) != 0)
            {
                boolean partnerCanMeeting = false;
                // Partner meeting support defaults to false. It takes the flag's enabled state
                // only when the parameter's value is above zero.
                ParameterFlag canMeetingCommandsParam = cmd.getBoolParam(TVCommand.ConnectionInitParameter.CanMeetingCommands);
                if (canMeetingCommandsParam.value > 0)
                {
                    partnerCanMeeting = canMeetingCommandsParam.enabled;
                }

                session.setPartnerCanMeetings(partnerCanMeeting);
                onModeConfirmed();
                return;
            }

            Logging.error("LoginIncoming", "required license is missing!");
            denyWithMessage(BaseAuthenticator.MessageCode.LicenseRequired, R.string.tv_IDS_STATUS_MOBILE_LICENSE_REQUIRED, BaseAuthenticator.RejectReason.LicenseRequired, SessionEvents.Event.ERROR_LICENSE_MISSING);
        }
        else
        {
            Logging.error("LoginIncoming", "invalid connection type: " + connTypeParam.value);
            denyWithMessage(BaseAuthenticator.MessageCode.None, R.string.tv_errorMessage_UNSUPPORTED_CONNECTION_TYPE, BaseAuthenticator.RejectReason.ConnectionModeNotSupported, SessionEvents.Event.ERROR_UNSUPPORTED_CONNECTION_TYPE);
        }
    }

    @Override
    protected final void handleAuthenticate(ParticipantCommand cmd)
    {
        handleCommand(cmd);
    }

    protected abstract void handleCommand(ParticipantCommand command);

    /**
     * Called only after every pre-authentication check has passed; subclasses continue the login
     * from here.
     */
    protected void onModeConfirmed()
    {
        // Default: no implementation
    }

    /**
     * Final, so the expected-mode rule holds for every subclass. The base check only logs a
     * missing Mode, so a command without one still completes authentication when a mode was
     * expected.
     */
    @Override
    protected final void handleConnectionMode(BCommand cmd)
    {
        super.handleConnectionMode(cmd);
        if (modeExpected) {
            modeExpected = false;
            session.setAuthenticated(AuthResult.AuthOk);
        } else {
            Logging.error("LoginIncoming", "Unexpected connection mode command. Authentication hat not passed.");
        }
    }

    protected final void expectConnectionMode()
    {
        modeExpected = true;
    }

    /**
     * The localized message goes out first, then the denial with the reject reason, and then the
     * event is reported to SessionManager.
     */
    protected void denyWithMessage(MessageCode messageCode, int localizedMessageResId, RejectReason rejectReason, SessionEvents.Event sessionEvent)
    {
        showMessage(messageCode, localizedMessageResId);
        sendDenial(rejectReason);

        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.reportConnectionState(sessionManager.getSessionType(), sessionEvent);
    }

    /**
     * Sends the numeric code together with the localized text. A receiver's handleShowMessage
     * shows the text for codes it has no handling of its own for.
     */
    private void showMessage(MessageCode messageCode, int messageID)
    {
        BCommand cmd = new ParticipantCommand(TVCommand.TVCmdShowMessage);
        cmd.addParam(TVCommand.MessageNumberParameter.MessageNumber, messageCode.getValue());
        cmd.addParam(TVCommand.MessageNumberParameter.MessageText, AppContextHelper.getString2(messageID));
        session.send(cmd);
    }

    /**
     * Denial and acceptance both travel as TVCmdAuthenticate and differ by the IncomingDenied or
     * Authenticated parameter.
     */
    private void sendDenial(RejectReason reason)
    {
        BCommand cmd = new ParticipantCommand(TVCommand.TVCmdAuthenticate);
        cmd.addParam(TVCommand.AuthenticationParameter.IncomingDenied, reason.getValue());
        session.send(cmd);
    }

    /**
     * Sends the ConfirmationChoice value as the Authenticated parameter.
     */
    protected void sendAuthResult(ConfirmationChoice method)
    {
        BCommand cmd = new ParticipantCommand(TVCommand.TVCmdAuthenticate);
        cmd.addParam(TVCommand.AuthenticationParameter.Authenticated, method.getValue());
        session.send(cmd);
    }

    /**
     * Sent from start, before any partner command is handled. The partner's reply is processed in
     * handleNegotiateVersion.
     */
    protected void sendNegotiateVersion()
    {
        BCommand cmd = new ParticipantCommand(TVCommand.TVCmdNegotiateVersion);
        String versionString = getVersionString();

        byte[] versionParameter = HelperFuncs.toAsciiBytes(versionString);
        cmd.addParam(TVCommand.DataParameter.Data, versionParameter);
        session.send(cmd);
    }
}
