// Replacement for the ActiveAndroid ORM, not served by the registry: converts a field type that
// SQLite cannot hold to one it can, and back.
package com.activeandroid.serializer;

public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
