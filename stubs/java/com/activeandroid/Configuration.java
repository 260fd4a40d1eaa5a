// Replacement for the ActiveAndroid ORM, not served by the registry: the database file name, the
// model classes that get a table and the type serializers.
package com.activeandroid;

import android.content.Context;

import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Configuration {
    private final Context mContext;
    private final String mDatabaseName;
    private final List<Class<? extends Model>> mModelClasses;
    private final List<Class<? extends TypeSerializer>> mTypeSerializers;

    private Configuration(Builder builder) {
        mContext = builder.mContext;
        mDatabaseName = builder.mDatabaseName;
        mModelClasses = builder.mModelClasses;
        mTypeSerializers = builder.mTypeSerializers;
    }

    public Context getContext() {
        return mContext;
    }

    public String getDatabaseName() {
        return mDatabaseName;
    }

    public List<Class<? extends Model>> getModelClasses() {
        return mModelClasses;
    }

    public List<Class<? extends TypeSerializer>> getTypeSerializers() {
        return mTypeSerializers;
    }

    public static class Builder {
        private final Context mContext;
        private String mDatabaseName;
        private final List<Class<? extends Model>> mModelClasses = new ArrayList<>();
        private final List<Class<? extends TypeSerializer>> mTypeSerializers = new ArrayList<>();

        public Builder(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            mDatabaseName = databaseName;
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... modelClasses) {
            mModelClasses.addAll(Arrays.asList(modelClasses));
            return this;
        }

        public Builder addTypeSerializer(Class<? extends TypeSerializer> typeSerializer) {
            mTypeSerializers.add(typeSerializer);
            return this;
        }

        /**
         * Unset values stay unset here, while the library's builder falls back to manifest
         * meta-data such as AA_DB_NAME.
         */
        public Configuration create() {
            return new Configuration(this);
        }
    }
}
