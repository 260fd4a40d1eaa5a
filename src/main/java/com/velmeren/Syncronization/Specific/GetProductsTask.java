/*
 * Syncs product entities like any standard get task. After they are processed, it empties
 * DBProductService's required attributes and required modifiers, and only then runs the base
 * class's own post-processing step.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Syncs products; products that arrive may have other required attributes and modifiers, so the
 * caches of those are cleared.
 */
public class GetProductsTask extends StandardGetTask {

    public GetProductsTask(String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(resource, params, entityClass);
    }

    @Override
    protected void onEntitiesProcessed() {
        DBProductService.clearRequiredAttributes();
        DBProductService.clearRequiredModifiers();
        super.onEntitiesProcessed();
    }
}
