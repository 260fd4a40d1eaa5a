package com.ixnevan.teamviewerlib.swig.tvhelper;

/**
 * Stand-in for the SWIG proxy of the native core's participant id, because that core is not
 * built here. Holds the id in Java; the "pointer" that SWIG code passes around is the id itself.
 */
public class ParticipantIdentifier {
    public static final ParticipantIdentifier PARTICIPANT_ID_UNKNOWN = new ParticipantIdentifier(0L);

    private final long value;

    public ParticipantIdentifier() {
        this(0L);
    }

    public ParticipantIdentifier(long value) {
        this.value = value;
    }

    /**
     * The id of a participant is its device id (high 32 bits) and its session id (low 32 bits).
     */
    public ParticipantIdentifier(long dynGateId, int sessionId) {
        this((dynGateId << 32) | (sessionId & 0xFFFFFFFFL));
    }

    public ParticipantIdentifier(long cPtr, boolean cMemoryOwn) {
        this(cPtr);
    }

    public static long getCPtr(ParticipantIdentifier obj) {
        return obj == null ? 0L : obj.value;
    }

    public long getValue() {
        return value;
    }

    public long getDynGateID() {
        return value >>> 32;
    }

    public int getSessionID() {
        return (int) value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParticipantIdentifier && ((ParticipantIdentifier) o).value == value;
    }

    @Override
    public int hashCode() {
        return (int) (value ^ (value >>> 32));
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
