package com.ixnevan.teamviewerlib.bcommands.parameter;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;

import java.nio.ByteBuffer;

/**
 * Provides serializer/deserializers for parameter values.
 * 
 */
public class ParameterSerializers {

    public static interface Deserializer<T> {
        public T deserialize(ByteBuffer buffer, int length);
    }

    public static interface Serializer<T> {
        public byte[] serialize(T value);
    }

    /**
     * Serializes and deserializes an integer value.
     */
    public static final IntSerializer INT_SERIALIZER = new IntSerializer();

    /**
     * Serializes and deserializes a long value.
     */
    public static final LongSerializer LONG_SERIALIZER = new LongSerializer();

    /**
     * Serializes and deserializes a string value.
     */
    public static final StringSerializer STRING_SERIALIZER = new StringSerializer();

    public static class IntSerializer implements Serializer<Integer>, Deserializer<Integer> {
        private IntSerializer() {
        }

        @Override
        public byte[] serialize(Integer value) {
            return HelperFuncs.intToBytes(value);
        }

        @Override
        public Integer deserialize(ByteBuffer buffer, int length) {
            return deserializeInt(buffer, length);
        }

        public final Integer deserializeInt(ByteBuffer buffer, int length) {
            if (length == 4) {
                return buffer.getInt();
            }

            Logging.error("TV_IntDeserializer", "invalid length=" + length);
            return null;
        }
    }

    public static class LongSerializer implements Serializer<Long>, Deserializer<Long> {
        private LongSerializer() {
        }

        @Override
        public byte[] serialize(Long value) {
            return HelperFuncs.longToBytes(value);
        }

        @Override
        public Long deserialize(ByteBuffer buffer, int length) {
            return deserializeLong(buffer, length);
        }

        public final Long deserializeLong(ByteBuffer buffer, int length) {
            if (length == 8) {
                return buffer.getLong();
            }

            Logging.error("TV_LongDeserializer", "invalid length=" + length);
            return null;
        }
    }

    public static class StringSerializer implements Serializer<String>, Deserializer<String> {
        private StringSerializer() {
        }

        @Override
        public byte[] serialize(String value) {
            return HelperFuncs.toUtf16LeBytes(value + '\u0000');
        }

        @Override
        public String deserialize(ByteBuffer buffer, int length) {
            return deserializeString(buffer, length);
        }

        public final String deserializeString(ByteBuffer buffer, int length) {
            int remaining = buffer.remaining();
            if (length <= remaining) {
                byte[] data = new byte[length];

                buffer.get(data);

                String ret = HelperFuncs.toUtf16LeString(data);

                if (ret.length() > 0 && ret.charAt(ret.length() - 1) == '\u0000') {
                    return ret.substring(0, ret.length() - 1);
                } else {
                    return ret;
                }
            } else {
                Logging.error("StringDeserializer", "invalid length=" + length + "(remaining length= " + remaining + ")");
                return null;
            }
        }
    }
}
