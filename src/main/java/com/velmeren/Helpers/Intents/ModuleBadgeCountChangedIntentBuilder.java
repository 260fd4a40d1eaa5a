/*
 * Builds the broadcast announcing that a module's badge count changed. It carries the module type
 * id and the new count under ModuleListFragment's keys.
 */
package com.velmeren.Helpers.Intents;

import com.velmeren.Configuration.Module.Type;
import com.velmeren.UI.RootPage.ModuleListFragment;

public class ModuleBadgeCountChangedIntentBuilder extends IntentBuilder {
    public ModuleBadgeCountChangedIntentBuilder(Type type, long badgesCount) {
        super(ModuleListFragment.MODULE_BADGES_COUNT_DID_CHANGE);
        putExtra(ModuleListFragment.MODULE_TYPE, type.id);
        putExtra(ModuleListFragment.BADGES_COUNT, badgesCount);
    }
}
