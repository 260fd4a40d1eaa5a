package com.velmeren.Helpers.Intents;

import com.velmeren.Configuration.Module.Type;

public class ModuleBadgeCountChangedIntentBuilder extends IntentBuilder {
    public ModuleBadgeCountChangedIntentBuilder(Type type, long badgesCount) {
        super("MODULE_BADGES_COUNT_DID_CHANGE");
        // Sends the type id, not the Type object itself.
        putExtra("MODULE_TYPE", type.id);
        putExtra("BADGES_COUNT", badgesCount);
    }
}
