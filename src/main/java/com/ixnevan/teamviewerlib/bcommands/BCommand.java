/*
 * Builds and reads binary protocol commands whose state lives in a shared Handle: type, subtype,
 * stream id, destination, transport flags, a reference count and a map of raw parameter bytes.
 * Typed addParam overloads turn a value into its wire bytes and store them under the key's byte
 * code. Typed getters check the stored length and decode, returning an EMPTY or UNSET marker
 * instead of throwing on a missing or wrongly sized value. Parameter access, release and
 * isReleased lock the Handle, so wrappers that share it see one map.
 */
package com.ixnevan.teamviewerlib.bcommands;

import com.ixnevan.teamviewerlib.bcommands.parameter.ByteArrayParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.ByteCodedParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.CommandParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.LongValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterFlag;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A binary command: a command type, a one-byte subtype and parameters keyed by their one-byte
 * code. Values are stored as the bytes that go on the wire: ints and longs little-endian (4 and 8
 * bytes), flags as one byte (0 or 1), strings UTF-16LE with a terminating NUL, lists as a
 * sequence of (4-byte little-endian length, element bytes).
 * Wrappers built from {@link #getHandle()} share one command; the command is reference counted
 * by {@link #retain()} and {@link #release()}.
 */
public class BCommand {
    /**
     * The shared state of one command, handed between wrappers of different command families.
     */
    public static final class Handle {
        private final CommandType type;
        private final byte subType;
        /**
         * Keyed by parameter byte code. The TreeMap iterates in ascending signed byte order
         * whatever the insertion order, and adding the same code again replaces the old value.
         */
        private final Map<Byte, byte[]> params = new TreeMap<Byte, byte[]>();
        /**
         * Holds either an explicit id or a DefaultStreamType's value, since both setters write
         * this one field.
         */
        private int streamId;
        private ParticipantIdentifier destination;
        /**
         * Starts at 1 for the creating wrapper. release clears the parameters when it reaches 0.
         */
        private int refCount = 1;
        private char flags;

        Handle(CommandType type, byte subType) {
            this.type = type;
            this.subType = subType;
        }
    }

    /**
     * Several wrappers may hold the same Handle, so a parameter or stream change made through one
     * is seen by all.
     */
    private final Handle handle;

    public BCommand(CommandType type, byte subType) {
        // Starts a fresh Handle with a reference count of 1.
        this(new Handle(type, subType));
    }

    public BCommand(Handle handle) {
        this.handle = handle;
    }

    public final Handle getHandle() {
        return handle;
    }

    /** Commands live in Java only in this build; no native command stands behind one. */
    public final long getNativeHandle() {
        return 0L;
    }

    public final CommandType getType() {
        return handle.type;
    }

    public final byte getCommandTypeByte() {
        // Returns the subtype byte given at construction, not the CommandType.
        return handle.subType;
    }

    public final int getStreamId() {
        return handle.streamId;
    }

    public final void setStreamId(int streamId) {
        handle.streamId = streamId;
    }

    public final void setStreamType(StreamDefinitions.DefaultStreamType streamType) {
        // Writes the same field as setStreamId, so the last call wins.
        handle.streamId = streamType.getValue();
    }

    public final void setParticipantIdentifier(ParticipantIdentifier destination) {
        handle.destination = destination;
    }

    public final ParticipantIdentifier getParticipantIdentifier() {
        return handle.destination;
    }

    /** Transport flags of the command (for example 1 for a reliably sent command). */
    public final void setFlags(char flags) {
        handle.flags = flags;
    }

    public final synchronized void retain() {
        handle.refCount++;
    }

    /** Drops one reference; the parameters are freed when the last one is gone. */
    public final void release() {
        synchronized (handle) {
            // The > 0 check keeps extra release calls from pushing the count negative. Example:
            // retain once (count 2), then release twice; the first call leaves 1 and the second
            // clears the parameters.
            if (handle.refCount > 0 && --handle.refCount == 0) {
                // Only the parameters are dropped. Type, stream, destination and flags stay
                // readable after the last release.
                handle.params.clear();
            }
        }
    }

    public final boolean isReleased() {
        synchronized (handle) {
            return handle.refCount <= 0;
        }
    }

    public final void addParam(ByteCodedParameter key, byte[] value) {
        synchronized (handle) {
            // A null value is stored as zero bytes, so hasParam still reports the key. The int,
            // long, bool and string getters then return their empty markers. The array is stored
            // as given, so later writes to it by the caller change the parameter.
            handle.params.put(key.getByteCode(), value != null ? value : new byte[0]);
        }
    }

    public final void addParam(ByteCodedParameter key, int value) {
        addParam(key, HelperFuncs.intToBytes(value));
    }

    public final void addParam(ByteCodedParameter key, long value) {
        addParam(key, HelperFuncs.longToBytes(value));
    }

    public final void addParam(ByteCodedParameter key, boolean value) {
        // getBoolParam reads any non-zero first byte as SET_ENABLED.
        addParam(key, new byte[] {(byte) (value ? 1 : 0)});
    }

    public final void addParam(ByteCodedParameter key, String value) {
        addParam(key, ParameterSerializers.STRING_SERIALIZER.serialize(value));
    }

    public final <T> void addParam(ByteCodedParameter key, List<T> values, ParameterSerializers.Serializer<T> serializer) {
        // Two passes: every element is serialized first so the buffer can be sized, since each one
        // also gets a 4-byte length prefix.
        List<byte[]> items = new ArrayList<byte[]>(values.size());
        int size = 0;
        for (T v : values) {
            byte[] item = serializer.serialize(v);
            items.add(item);
            // Example: elements of 3 and 5 bytes give 4 + 3 + 4 + 5 = 16 bytes.
            size += 4 + item.length;
        }
        // An empty list gives a zero-length value, which getListParameter reads back as an empty
        // list and hasParam reports as present.
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (byte[] item : items) {
            buffer.putInt(item.length);
            buffer.put(item);
        }
        addParam(key, buffer.array());
    }

    private byte[] param(ByteCodedParameter key) {
        synchronized (handle) {
            return handle.params.get(key.getByteCode());
        }
    }

    public final boolean hasParam(ByteCodedParameter key) {
        return param(key) != null;
    }

    /** The value, or {@link IntValue#EMPTY} when missing or not 4 bytes long. */
    public final IntValue getIntParam(ByteCodedParameter key) {
        byte[] data = param(key);
        // Example: an 8-byte long stored under the key yields EMPTY instead of being cut to 4
        // bytes.
        if (data == null || data.length != 4) {
            return IntValue.EMPTY;
        }
        return IntValue.of(wrap(data).getInt());
    }

    /** The value, or {@link LongValue#EMPTY} when missing or not 8 bytes long. */
    public final LongValue getLongParam(ByteCodedParameter key) {
        byte[] data = param(key);
        if (data == null || data.length != 8) {
            return LongValue.EMPTY;
        }
        return new LongValue(8, wrap(data).getLong());
    }

    /**
     * {@link ParameterFlag#UNSET} when missing; when present, {@link ParameterFlag#SET} for a zero
     * byte (false) and {@link ParameterFlag#SET_ENABLED} otherwise (true).
     */
    public final ParameterFlag getBoolParam(ByteCodedParameter key) {
        byte[] data = param(key);
        if (data == null || data.length == 0) {
            return ParameterFlag.UNSET;
        }
        // Only the first byte decides, even for a longer value.
        return data[0] != 0 ? ParameterFlag.SET_ENABLED : ParameterFlag.SET;
    }

    /** The participant that sent the command, 0 when unknown. */
    public final long getSenderId() {
        return getLongParam(CommandParameter.SenderParticipantID).value;
    }

    public final StringParameter getStringParam(ByteCodedParameter key) {
        byte[] data = param(key);
        // A zero-length value yields EMPTY without calling the deserializer.
        if (data == null || data.length == 0) {
            return StringParameter.EMPTY;
        }
        String s = ParameterSerializers.STRING_SERIALIZER.deserializeString(wrap(data), data.length);
        // The length passed is the decoded string's char count, not its byte count on the wire.
        return s != null ? new StringParameter(s.length(), s) : StringParameter.EMPTY;
    }

    public final ByteArrayParameter getByteArrayParam(ByteCodedParameter key) {
        byte[] data = param(key);
        if (data == null || data.length == 0) {
            return ByteArrayParameter.EMPTY;
        }
        // Hands out the stored array itself, so a caller that changes it changes the parameter.
        return new ByteArrayParameter(data.length, data);
    }

    /** The elements, or an empty list when missing; null when the list is malformed. */
    public final <T> List<T> getListParameter(ByteCodedParameter key, ParameterSerializers.Deserializer<T> deserializer) {
        List<T> result = new ArrayList<T>();
        byte[] data = param(key);
        // A missing key gives an empty list, so a null result only ever means a malformed list.
        if (data == null) {
            return result;
        }
        ByteBuffer buffer = wrap(data);
        // Each pass reads a 4-byte little-endian length and then that many bytes. Any shortfall or
        // failed element returns null for the whole list, never a partial one.
        while (buffer.remaining() > 0) {
            if (buffer.remaining() < 4) {
                return null;
            }
            int length = buffer.getInt();
            // Example: a length of 10 with only 6 bytes left is malformed, as is a negative
            // length.
            if (length < 0 || length > buffer.remaining()) {
                return null;
            }
            // The slice starts at the element and shares its bytes, but it has big-endian order,
            // so little-endian is set again. The limit stops the deserializer from reading into
            // the next element.
            ByteBuffer item = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
            item.limit(length);
            T value = deserializer.deserialize(item, length);
            if (value == null) {
                return null;
            }
            result.add(value);
            // Advanced by hand because the deserializer only moved the slice's position.
            buffer.position(buffer.position() + length);
        }
        return result;
    }

    private static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public String toString() {
        // Masking with 0xff prints the subtype unsigned, so byte -1 shows as 255.
        return "BCommand type=" + getType() + " sub=" + (getCommandTypeByte() & 0xff) + " stream=" + getStreamId();
    }
}
