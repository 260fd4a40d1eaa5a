/*
 * Base for settings sub-pages: it holds page data given through setUserData, offers an
 * EventListener callback for opening another sub-page, and turns an editing permission into
 * read-only form state. When a subclass returns a nonzero getEditingAccessPermissionId,
 * invalidateView checks the current user's permission on each resume and on each permission-change
 * broadcast, then passes the result and getReadOnlyMessageId to the form. save hides the keyboard
 * and then calls onSave, so a subclass can refuse by returning false.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SettingsSubPageFragment extends FormFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onSettingsSubPageSelected(SettingsSubPageType pageType, Class<? extends SettingsSubPageFragment> pageClass, int titleId, Object userData);
    }

    protected Object mUserData;
    private boolean mReadOnly;
    private BroadcastReceiver mUserDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };

    public boolean save() {
        hideKeyboard();
        return onSave();
    }

    @Override
    protected void observeBroadcasts(boolean enabled) {
        super.observeBroadcasts(enabled);

        // Permission-change broadcasts are observed only for pages with a nonzero permission id.
        BroadcastManager.observeBroadcasts(enabled && getEditingAccessPermissionId() != 0,
                mUserDidChangeReceiver,
                IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
    }

    public void setUserData(Object userData) { mUserData = userData; }

    public boolean isDoneButtonVisible() { return true; }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    protected boolean onSave() {
        return true;
    }

    protected void invalidateView() {
        int permission = getEditingAccessPermissionId();
        // Zero means no permission is needed; mReadOnly is then left as it was and the form is not
        // touched.
        if (permission == 0) {
            return;
        }

        mReadOnly = !DBEmployee.hasPermissionForCurrentUser(permission);

        Form form = getForm();
        if (form != null) {
            form.setReadOnly(isReadOnly());
            form.setReadOnlyMessage(getReadOnlyMessageId());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        invalidateView();
    }

    protected int getEditingAccessPermissionId() {
        return 0;
    }

    protected int getReadOnlyMessageId() {
        return 0;
    }
}
