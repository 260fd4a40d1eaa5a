/*
 * Holds an immutable value whose constructor picks one of two modes: a configuration id with a
 * name and description, or a numeric session code.
 */
package com.ixnevan.sdk.screensharing.api;

/**
 * What a session connects to: either a configuration id, for which a session code is generated
 * under the given name and description, or an existing session code.
 */
public class TVSessionConfiguration {
    private final String configId;
    private final String sessionCodeName;
    private final String description;
    private final int sessionCode;

    public TVSessionConfiguration(String configId, String sessionCodeName, String description) {
        this.configId = configId;
        this.sessionCodeName = sessionCodeName;
        this.description = description;
        // The id mode carries no code, so getSessionCode returns 0 here.
        this.sessionCode = 0;
    }

    public TVSessionConfiguration(int sessionCode) {
        // The mode is recognized by this null id, not by the code's value, so a code of 0 still
        // counts as code mode.
        this.configId = null;
        this.sessionCodeName = null;
        this.description = null;
        this.sessionCode = sessionCode;
    }

    public boolean getUsesConfigId() {
        // A null configId passed to the first constructor also makes this false, and that object
        // then reads as code mode with code 0.
        return configId != null;
    }

    public String getConfigId() {
        return configId;
    }

    public String getSessionCodeName() {
        return sessionCodeName;
    }

    public String getDescription() {
        return description;
    }

    public int getSessionCode() {
        return sessionCode;
    }
}
