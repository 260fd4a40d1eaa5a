/*
 * Fixed set of event parameter keys, each tied to a numeric id by its constructor; the ids run 1
 * to 23 in declaration order, one above each constant's ordinal.
 */
package com.ixnevan.teamviewerlib.event;

/**
 * Keys of {@link EventData}; the ids are shared with native listeners and must stay unique.
 */
public enum EventParamKey
{
    EP_ONLINE_STATE(1),
    EP_SESSION_CONNECTION_STATE(2),
    EP_SESSION_CONNECTION_STATE_INFO(3),
    EP_COMMENT_SESSION_GUID(4),
    EP_CHAT_MESSAGE(5),
    EP_CHAT_MESSAGE_TYPE(6),
    EP_CHAT_SENDER_PARTICIPANT_ID(7),
    EP_CHAT_STATUS(8),
    EP_RS_MODULE_TYPE(9),
    EP_RS_INFO_LVL(10),
    EP_RS_INFO_MESSAGE(11),
    EP_RS_INFO_ICON(12),
    EP_RS_FILETRANSFER_ACTION(13),
    EP_RS_FILETRANSFER_FILE(14),
    EP_RS_FILETRANSFER_OVERALLSIZE(15),
    EP_RS_FILETRANSFER_DATASIZE(16),
    EP_RS_ACCESS_CONTROL_WHAT_ACCESS(17),
    EP_RS_ACCESS_CONTROL_CONFIRMATION_RESULT(18),
    EPARAM_PARTICIPANT_ID(19),
    EPARAM_STREAM_ID(20),
    EPARAM_STREAM_TYPE(21),
    EPARAM_STREAM_REQUIRED_FEATURES(22),
    EPARAM_STREAM_ENABLE(23);

    /**
     * Each constant sets this explicitly rather than deriving it from the ordinal, so reordering
     * the constants leaves the ids unchanged.
     */
    private final int id;

    EventParamKey(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }
}
