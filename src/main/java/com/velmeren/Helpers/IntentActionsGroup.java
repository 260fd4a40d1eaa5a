/*
 * Collects broadcast action names so that one receiver can be registered for all of them.
 * addActions appends names in call order and keeps duplicates, and toArray returns a new array
 * each time. The static group holds the change events of permission rules, rule maps and
 * employees, plus the user switch and company switch events.
 */
package com.velmeren.Helpers;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A list of broadcast actions to observe with one receiver.
 */
public class IntentActionsGroup {
    /**
     * The events after which the current user's access permissions may be different.
     */
    public static final String[] USER_ACCESS_PERMISSION_CHANGE_GROUP = {
            SyncableEntity.getDataDidChangeEventName(DBAccessPermissionRules.class),
            SyncableEntity.getDataDidChangeEventName(DBAccessPermissionRulesMaps.class),
            SyncableEntity.getDataDidChangeEventName(DBEmployee.class),
            UserSession.USER_DID_SWITCH_ON_DEVICE_EVENT,
            UserSession.COMPANY_DID_SWITCH_EVENT,
    };

    private final List<String> mActions = new ArrayList<>();

    public void addActions(String... actions) {
        mActions.addAll(Arrays.asList(actions));
    }

    public String[] toArray() {
        return mActions.toArray(new String[0]);
    }
}
