/*
 * Builds data-change broadcasts in one of two ways. For an entity class, the event name comes from
 * SyncableEntity and the class rides along as an extra. For a named event about one record, the
 * record's mobile id is added. setCount optionally adds a count.
 */
package com.velmeren.Helpers.Intents;

import com.velmeren.isskit.DB.SyncableEntity;

public class DataDidChangeIntentBuilder extends IntentBuilder {
    public static final String ENTITY_CLASS_EXTRA_NAME = "ENTITY_CLASS";

    public DataDidChangeIntentBuilder(Class entityClass) {
        super(SyncableEntity.getDataDidChangeEventName(entityClass));
        putExtra(ENTITY_CLASS_EXTRA_NAME, entityClass);
    }

    public DataDidChangeIntentBuilder(String eventName, long mobileId) {
        super(eventName);
        putExtra("mobileId", mobileId);
    }

    /**
     * Returns the subclass type so it can be chained straight after a factory method.
     */
    public DataDidChangeIntentBuilder setCount(int count) {
        putExtra(SyncableEntity.INTENT_EXTRA_COUNT_KEY, count);
        return this;
    }
}
