package com.velmeren.isskit.Helpers.Sockets;

/**
 * Base framing rules for socket messages. Subclasses supply the end-of-message and heartbeat
 * markers.
 */
public abstract class CommunicationProtocol {

    public interface Message {
        void onSend() throws Exception;
        void onReceive() throws Exception;
    }

    public String getEndOfMessageString() {
        return "";
    }

    public String getHeartBeatString() {
        return "";
    }

    /**
     * Compares the whole string, not a suffix, so the caller must pass the complete line or chunk.
     * With the default empty marker, only an empty string matches.
     */
    public boolean isEndOfMessage(String data) {
        return data.equals(getEndOfMessageString());
    }

    public boolean isHeartBeat(String data) {
        return data.equals(getHeartBeatString());
    }

    /**
     * Instantiates message parsing it from a string.
     *
     * @param data The string to parse into the message
     * @return Message instance
     * @throws Exception
     */
    abstract public Message messageFromString(String data) throws Exception;
}
