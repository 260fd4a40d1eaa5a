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

    public ParticipantIdentifier(long cPtr, boolean cMemoryOwn) {
        this(cPtr);
    }

    public static long getCPtr(ParticipantIdentifier obj) {
        return obj == null ? 0L : obj.value;
    }

    public long getValue() {
        return value;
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
