/*
 * Holds the settings of a support session joined through a partner authentication request. The
 * constructor captures the session code and owner from the request, then copies connection
 * parameters, when present, into partner and inherited fields. The session reports the
 * instant-support type, is always read-only and non-interactive, and can turn its textual code
 * into a number.
 */
package com.ixnevan.teamviewerlib.session.properties;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.authentication.PartnerAuthRequest;
import com.ixnevan.teamviewerlib.definitions.SessionType;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.ConnectionParam;

public class SupportSessionProperties extends SessionProperties {
    private String sessionIdText;
    private String owner;

    public String partnerName;
    public String partnerAccount;

    public SupportSessionProperties(ConnectionParam cp, PartnerAuthRequest authentication, int sessionNumber) {
        // The connection kind is remote control even though getSessionType reports instant
        // support.
        super(ConnectionMode.RemoteControl, authentication, sessionNumber);
        this.sessionIdText = authentication.getSessionCode();
        this.owner = authentication.owner;

        this.deviceName = HelperFuncs.getDisplayNameOrDevice();

        // Runs last, so the code, owner and device name are set even when cp is null and only a
        // log line results.
        applyConnectionParam(cp);
    }

    private void applyConnectionParam(ConnectionParam cp) {
        if (cp != null) {
            this.partnerName = cp.partnerName;
            this.partnerAccount = cp.partnerAccount;
            this.timeout = cp.timeout;
            this.connectionPort = cp.connectionPort;
            this.connectionFlags = cp.connectionFlags;
            this.connectionMode = cp.connectionMode;
            this.connectionOptions = cp.connectionOptions;
            this.hasRelay = cp.hasRelay;
            this.remoteId = cp.remoteId;
            this.host = cp.host;
        } else {
            Logging.d("PropertiesInstantSupport", "cp is null");
        }
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public SessionType getSessionType() {
        return SessionType.InstantSupport;
    }

    // strips the "s" prefix and hyphens; returns 0 if the rest is not a number
    public int getRawSupportSessionId2() {
        // Every lowercase s is removed, not only a leading one; for example "s12-345-678" becomes
        // "12345678", parsed as 12345678.
        String sessionIdTextNoHyphen = sessionIdText.replace("s", "").replace("-", "");

        int sessionId = 0;
        try {
            // An empty string, any non-digit character or a number above Integer.MAX_VALUE raises
            // NumberFormatException, which is caught below.
            sessionId = Integer.valueOf(sessionIdTextNoHyphen);
        } catch (NumberFormatException nfe) {
            Logging.d("PropertiesInstantSupport", "getRawSupportSessionId(): Formatting failed.");
        }

        // A failed parse returns 0, which callers cannot tell apart from a code that really parses
        // to 0.
        return sessionId;
    }

    public String getOwner() {
        return owner;
    }
}
