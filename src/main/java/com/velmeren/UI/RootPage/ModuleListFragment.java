/*
 * Shows the app's enabled modules as a single-choice list with an optional trailing sign-out or
 * log-out row, and reports taps to a listener. getListItems builds ListItem rows from
 * getModulesInList and caches them until invalidateModuleList clears the cache; IconAdapter draws
 * those rows and redraws when a row's badge count changes. Broadcast receivers are registered in
 * onResume and unregistered in onPause. They rebuild the list when company, customer display or
 * permission data changes, adjust module badge counts, and refresh the profile row's name on
 * tablets. Row positions below the module count map one-to-one onto getModulesInList, so both must
 * come from the same enabled modules.
 */
package com.velmeren.UI.RootPage;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentExtras;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModuleListFragment extends ListFragment {
    /**
     * Captured in onCreateView and used only by IconAdapter.inflateViews, so rows cannot be
     * inflated before the fragment's view has been created.
     */
    private LayoutInflater mInflater;

    /**
     * Receives the tap callbacks from onListItemClick; while null, taps still check rows but
     * notify nobody.
     */
    private EventListener mListener;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Action sent by broadcastNewList with the new module list under the "modules" extra, only
     * when a data change alters the visible modules.
     */
    public static final String MODULE_LIST_DID_CHANGE = "MODULE_LIST_DID_CHANGE";
    /**
     * Action observed here to change one module's badge; extras are MODULE_TYPE (a module type id
     * that must be positive), BADGES_COUNT and IS_INCREMENTAL.
     */
    public static final String MODULE_BADGES_COUNT_DID_CHANGE = "MODULE_BADGES_COUNT_DID_CHANGE";
    public static final String MODULE_TYPE = "MODULE_TYPE";
    public static final String BADGES_COUNT = "BADGES_COUNT";
    public static final String IS_INCREMENTAL = "IS_INCREMENTAL";

    /**
     * Snapshots the visible modules, rebuilds the list, and broadcasts only when the new list
     * differs by equals, so a change that leaves the modules as they were sends no
     * MODULE_LIST_DID_CHANGE. The work is posted to the UI thread because invalidateModuleList
     * touches the ListView.
     */
    private BroadcastReceiver mModulesRelatedDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            // A detached fragment has no activity, so there is no UI thread handle and no list to
            // update; the broadcast is dropped.
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<Module> modulesInList = getModulesInList();
                    invalidateModuleList();
                    List<Module> newModulesInList = getModulesInList();

                    if (!modulesInList.equals(newModulesInList)) {
                        broadcastNewList(newModulesInList);
                    }
                }
            });
        }
    };

    private BroadcastReceiver mBadgesCountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // Missing extras fall back to type 0, count 0 and incremental true, which the check
            // below rejects.
            int moduleTypeId = intent.getIntExtra(MODULE_TYPE, 0);
            long badgesCount = intent.getLongExtra(BADGES_COUNT, 0);
            boolean isIncremental = intent.getBooleanExtra(IS_INCREMENTAL, true);

            // An incremental change of zero would leave the count as it is, so it is skipped; an
            // absolute value is always applied, so an absolute 0 clears the badge. Example: a row
            // at 3 with incremental 2 becomes 5, with absolute 2 becomes 2.
            if (moduleTypeId > 0 && (badgesCount != 0 || !isIncremental)) {
                final Module.Type moduleType = Module.Type.fromId(moduleTypeId);
                // The id is mapped through Module.getTypeForCompany before lookup, as the other
                // receivers do; when no visible row has that type the update is dropped.
                final ListItem moduleItem = getListItemWithModuleType(Module.getTypeForCompany(moduleType));
                if (moduleItem != null) {
                    // The total is taken from the row's count at receipt time, before the
                    // assignment is posted to the UI thread.
                    final long finalBadgesCount = isIncremental ? badgesCount + moduleItem.getBadgesCount() : badgesCount;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moduleItem.setBadgesCount(finalBadgesCount);
                        }
                    });
                }
            }
        }
    };

    /**
     * Adds the walk-in customer count carried by the data-changed broadcast to the register
     * module's badge.
     */
    private BroadcastReceiver mWalkInDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer customersCount = IntentExtras.getInt(SyncableEntity.INTENT_EXTRA_COUNT_KEY, intent);
            updateBadgeCountForModuleType(Module.getTypeForCompany(Module.Type.REGISTER), customersCount);
        }
    };

    /**
     * Adds the booking count carried by the data-changed broadcast to the booking module's badge.
     */
    private BroadcastReceiver mBookingDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer bookingsCount = IntentExtras.getInt(SyncableEntity.INTENT_EXTRA_COUNT_KEY, intent);
            updateBadgeCountForModuleType(Module.getTypeForCompany(Module.Type.BOOKING), bookingsCount);
        }
    };

    /**
     * Adds badgeCount to the row's current badge. A null count (extra absent) or a module with no
     * visible row does nothing. The booking badge is increased regardless of selection, while any
     * other module's badge is left unchanged while that module is the one currently shown.
     * Example: a booking row at 4 receiving 3 becomes 7.
     */
    private void updateBadgeCountForModuleType(Module.Type moduleType, final Integer badgeCount) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final ListItem registerItem = getListItemWithModuleType(moduleType);
        if (registerItem == null || badgeCount == null) {
            return;
        }

        final ListItem selectedListItem = getSelectedListItem();

        if (moduleType == Module.getTypeForCompany(Module.Type.BOOKING) || !registerItem.equals(selectedListItem)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    registerItem.setBadgesCount(registerItem.getBadgesCount() + badgeCount);
                }
            });
        }
    }

    /**
     * Matches only module rows, so the sign-out or log-out row never matches; callers treat a null
     * result as no such row.
     */
    private ListItem getListItemWithModuleType(final Module.Type moduleType) {
        return ListHelper.firstOrDefault(
            getListItems(),
            new ListHelper.ItemDelegate<ListItem, Boolean>() {
                @Override
                public Boolean getItem(ListItem item) {
                    return item.type == ListItem.Type.MODULE && item.module != null && item.module.type == moduleType;
                }
            }
        );
    }

    /**
     * Returns null when the host is not RootActivity, when it has no current module, or when that
     * module has no row.
     */
    private ListItem getSelectedListItem() {
        Activity activity = getActivity();
        if (activity instanceof RootActivity) {
            RootActivity rootActivity = (RootActivity) activity;
            Module module = rootActivity.getCurrentModule();
            if (module != null) {
                return getListItemWithModuleType(module.type);
            }
        }

        return null;
    }

    /**
     * The cast requires a Serializable list; getModulesInList returns an ArrayList, which is.
     */
    public static void broadcastNewList(List<Module> newModules) {
        Log.v("new modules", newModules.toString());
        Intent newModuleListIntent = new Intent(MODULE_LIST_DID_CHANGE);
        newModuleListIntent.putExtra("modules", (Serializable)newModules);
        BroadcastManager.sendBroadcast(newModuleListIntent);
    }

    /**
     * Posted to the UI thread because invalidateCurrentUserData redraws the list;
     * setObservingBroadcasts registers this receiver only on tablets.
     */
    private BroadcastReceiver mCurrentUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateCurrentUserData();
                }
            });
        }
    };

    /**
     * Only row 0 is examined, and its label changes only when it holds the user-profile module;
     * the list is redrawn whenever a current user exists.
     */
    private void invalidateCurrentUserData() {
        DBCustomer currentUser = DBEmployee.getCurrentUser();
        if (currentUser != null) {
            ListItem userProfileItem = getListItems().get(0);
            if (userProfileItem.module != null && userProfileItem.module.type == Module.Type.USER_PROFILE) {
                userProfileItem.descriptionKey = currentUser.getFullName();
            }
            getListView().invalidateViews();
        }
    }

    /**
     * Keeps the same module checked across a rebuild. The checked position is turned into a Module
     * first, because positions can shift once Module.reloadEnabledModules changes which modules
     * are enabled; checkItemForModule then finds that module's new position or clears the check.
     * Example: position 2 holds module C; if the module at position 1 is disabled, C is checked at
     * position 1.
     */
    public void invalidateModuleList() {
        int selectedListItem = getListView().getCheckedItemPosition();

        List<Module> modulesInList = getModulesInList();
        Module selectedModule = null;
        // A checked sign-out or log-out row sits at or past the module count, so it maps to no
        // module and the check is cleared.
        if (selectedListItem != ListView.INVALID_POSITION && selectedListItem < modulesInList.size()) {
            try {
                selectedModule = modulesInList.get(selectedListItem);
            } catch (Exception e) {
                LogManager.log(e);
                selectedModule = null;
            }
        }

        // Clearing the cache makes the adapter's next getListItems call build new ListItem
        // objects, and each one starts with a badge count of 0.
        mListItems = null;
        Module.reloadEnabledModules();
        ((IconAdapter)getListAdapter()).notifyDataSetChanged();
        getListView().invalidateViews();

        checkItemForModule(selectedModule);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds first because data may have changed while broadcasts were not observed.
        invalidateModuleList();
        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Badge broadcasts sent while paused are not received, so increments sent during that time
        // never reach the rows.
        setObservingBroadcasts(false);
    }

    /**
     * Enabled modules minus self-ordering, and minus user profile on tablets. Each call returns a
     * new ArrayList, so callers may modify it and two calls can be compared by contents.
     */
    public List<Module> getModulesInList() {
        Module userProfileModule = Module.getModuleByType(Module.Type.USER_PROFILE);
        Module selfOrderingModule = Module.getModuleByType(Module.Type.SELF_ORDERING);
        List<Module> modules = new ArrayList<>(Module.getEnabledModules());
        if (ICDevice.isTablet() && userProfileModule != null) {
            modules.remove(userProfileModule);
        }
        if (selfOrderingModule != null) {
            modules.remove(selfOrderingModule);
        }

        return modules;
    }

    /**
     * Row cache; null means getListItems rebuilds it on the next call.
     */
    private List<ListItem> mListItems;
    /**
     * Builds one row per visible module, labelling the user-profile row with the current user's
     * full name when there is one, then appends at most one sign-out or log-out row. Returning the
     * same cached list and ListItem objects between rebuilds is what lets badge counts stored on
     * them survive redraws.
     */
    public List<ListItem> getListItems() {
        if (mListItems != null) {
            return mListItems;
        }

        List<Module> modules = getModulesInList();
        mListItems = new ArrayList<>();
        for (Module module : modules) {
            String defaultName = module.getDescriptionKey();
            if (module.type == Module.getTypeForCompany(Module.Type.USER_PROFILE)) {
                DBEmployee user = DBEmployee.getCurrentUser();
                defaultName = (user != null) ? user.getFullName() : defaultName;
            }

            mListItems.add(new ListItem(defaultName, module.iconResourceId, module));
        }

        DBCompany company = DBCompany.currentCompany();
        boolean signOutEnabled = company != null && company.isSignOutEnabled();

        // When the company enables sign-out, a SIGN_OUT row is added; otherwise a LOG_OUT row
        // appears only if the current user holds ALLOW_TO_LOGOUT_ON_REGISTER.
        if (signOutEnabled || DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ALLOW_TO_LOGOUT_ON_REGISTER)) {
            mListItems.add(createLogOutItem(signOutEnabled));
        }

        return mListItems;
    }

    /**
     * Type, localized label and icon are chosen together from the one flag; the icon ids are
     * R.string resources, later passed to MaterialGlyphView.setIcon.
     */
    public ListItem createLogOutItem(boolean isIConnect) {
        ListItem.Type itemType = isIConnect ? ListItem.Type.SIGN_OUT : ListItem.Type.LOG_OUT;
        int descriptionId = isIConnect ? R.string.sign_out : R.string.log_out;
        int iconId = isIConnect ? R.string.ic_lock : R.string.ic_exit_to_app;

        return new ListItem(LocalizationManager.getString(descriptionId), iconId, itemType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter reads rows lazily through getListItems, so no rows are built until the list
        // asks for them.
        setListAdapter(new IconAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Single-choice mode gives getCheckedItemPosition and setItemChecked in
        // invalidateModuleList and checkItemForModule a single checked row to work with.
        setActivateOnItemClick(true);

        getListView().setDividerHeight(0);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restoring goes through setActivatedPosition, which also replays a tap on that
            // position and so notifies the listener again.
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    /**
     * Positions at or past the module count are the trailing sign-out or log-out row; lower
     * positions index both getListItems and getModulesInList. A tap on the user-profile row calls
     * onUserProfile instead of onModuleSelected.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        List<Module> visibleModules = getModulesInList();

        ListItem listItem = getListItems().get(position);

        if (position >= visibleModules.size()) {
            if (mListener != null) {
                if (listItem.type == ListItem.Type.LOG_OUT) {
                    mListener.onLogOut();
                }

                if (listItem.type == ListItem.Type.SIGN_OUT) {
                    mListener.onSignOut();
                }
            }

            return;
        }

        if (mListener != null) {
            if (listItem.module.type == Module.getTypeForCompany(Module.Type.USER_PROFILE)) {
                mListener.onUserProfile();
            } else  {
                mListener.onModuleSelected(visibleModules.get(position));
            }
        }
    }

    /**
     * Checks the row whose module has the same type, scrolls to it and returns its position, or
     * INVALID_POSITION when the module is null or not listed. In single-choice mode, checking
     * INVALID_POSITION leaves no real row checked.
     */
    public int checkItemForModule(Module module) {
        if (module == null) {
            getListView().setItemChecked(ListView.INVALID_POSITION, true);
            return ListView.INVALID_POSITION;
        }

        List<Module> modulesInList = getModulesInList();
        int selected = ListView.INVALID_POSITION;
        for (int i = 0; i < modulesInList.size(); i++) {
            if (modulesInList.get(i).type == module.type) {
                selected = i;
                break;
            }
        }

        getListView().setItemChecked(selected, true);
        getListView().setSelection(selected);

        return selected;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only positions set through setActivatedPosition are saved; ordinary taps do not update
        // mActivatedPosition.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }
    
    private boolean mIsObservingBroadcasts;

    /**
     * Repeated calls with the current value return early, so each receiver is registered at most
     * once and is not unregistered twice.
     */
    public void setObservingBroadcasts(boolean observingBroadcasts) {
        if (observingBroadcasts == mIsObservingBroadcasts) {
            return;
        }

        mIsObservingBroadcasts = observingBroadcasts;

        IntentActionsGroup mBroadcastFilter = new IntentActionsGroup();
        mBroadcastFilter.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        mBroadcastFilter.addActions(
            SyncableEntity.getDataDidChangeEventName(DBCompany.class),
            SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
            UserSession.COMPANY_DID_SWITCH_EVENT);
        // Any access-permission change, company or customer display data change, or company switch
        // triggers the list rebuild.
        BroadcastManager.observeBroadcasts(observingBroadcasts, mModulesRelatedDataDidChangeReceiver, mBroadcastFilter.toArray());

        BroadcastManager.observeBroadcasts(observingBroadcasts, mBadgesCountChangedReceiver, MODULE_BADGES_COUNT_DID_CHANGE);

        BroadcastManager.observeBroadcast(observingBroadcasts, SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class), mWalkInDownloadedReceiver);
        BroadcastManager.observeBroadcast(observingBroadcasts, SyncableEntity.getDataDidChangeEventName(DBBooking.class), mBookingDownloadedReceiver);

        // only observe "user did switch" event on tablets
        boolean observeCurrentUserChanged = observingBroadcasts && ICDevice.isTablet();
        // On phones this flag is false even when observing starts, so the user-switch receiver is
        // only ever registered on tablets.
        BroadcastManager.observeBroadcast(observeCurrentUserChanged, UserSession.USER_DID_SWITCH_ON_DEVICE_EVENT, mCurrentUserDidSwitchReceiver);
    }

    /**
     * Starts as INVALID_POSITION, so nothing is saved in onSaveInstanceState until
     * setActivatedPosition is called.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    private void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? AbsListView.CHOICE_MODE_SINGLE
                : AbsListView.CHOICE_MODE_NONE);
    }

    /**
     * A valid position is checked and a tap on it is simulated, which notifies mListener;
     * INVALID_POSITION unchecks the previously activated row.
     */
    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
            onListItemClick(getListView(), getView(), position, 0);
        }

        mActivatedPosition = position;
    }

    /**
     * Tap callbacks: each tap calls exactly one of them when a listener is set, depending on the
     * row's type and module.
     */
    interface EventListener {
        public void onModuleSelected(Module module);
        public void onUserProfile();
        public void onLogOut();
        public void onSignOut();
    }

    /**
     * One list row: a MODULE row with module set, or a SIGN_OUT or LOG_OUT row whose module is
     * null. The badge count lives here rather than in the view, so it persists while the cached
     * rows do.
     */
    public static class ListItem {
        public enum Type {
            MODULE,
            SIGN_OUT,
            LOG_OUT
        }

        public String descriptionKey;
        public int iconResourceId;
        public Type type;
        public Module module;

        private EventListener mListener;
        private long mBadgesCount = 0;

        public ListItem(String descriptionKey, int iconResourceId, Type type) {
            this.descriptionKey = descriptionKey;
            this.iconResourceId = iconResourceId;
            this.type = type;
        }

        public ListItem(String descriptionKey, int iconResourceId, Module module) {
            this.descriptionKey = descriptionKey;
            this.iconResourceId = iconResourceId;
            this.type = Type.MODULE;
            this.module = module;
        }

        /**
         * The listener fires only when the value actually changes, so setting the same count
         * triggers no redraw.
         */
        public void setBadgesCount(long badgesCount) {
            long prevBadgesCount = mBadgesCount;
            mBadgesCount = badgesCount;

            if (prevBadgesCount != badgesCount && mListener != null) {
                mListener.onBadgeCountChanged(this, getBadgesCount());
            }
        }

        public long getBadgesCount() {
            return mBadgesCount;
        }

        /**
         * Replaces any earlier listener; IconAdapter sets a new one each time the row is drawn.
         */
        public void setListener(EventListener listener) {
            mListener = listener;
        }

        public interface EventListener {
            void onBadgeCountChanged(ListItem item, long newCount);
        }
    }

    /**
     * Adapter over getListItems; each row's position doubles as its id.
     */
    class IconAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return getListItems().size();
        }

        @Override
        public Object getItem(int i) {
            return getListItems().get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Recycled views keep their ViewHolder in the tag. Setting the row's listener on every
         * bind means a badge change on a drawn row calls notifyDataSetChanged and the list redraws
         * with the new count.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflateViews();
            }
            ViewHolder tag = (ViewHolder)view.getTag();

            ListItem listItem = getListItems().get(position);
            tag.mIcon.setIcon(listItem.iconResourceId);
            tag.mName.setText(listItem.descriptionKey);

            updateBadgesCount(tag.mBadge, listItem.getBadgesCount());
            listItem.setListener(new ListItem.EventListener() {
                @Override
                public void onBadgeCountChanged(ListItem item, long newCount) {
                    notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Hides the badge at zero and shakes it when a nonzero count differs from the last count
         * shown in this view, kept as a Long in the badge's tag. Example: tag 2 and new count 5
         * shakes and shows 5; new count 0 hides the badge without shaking. A recycled view carries
         * the previous row's count, so binding a different row can also shake.
         */
        private void updateBadgesCount(final TextView badge, long newCount) {
            badge.setVisibility(newCount == 0 ? View.GONE : View.VISIBLE);

            long prevCount = 0;
            Object prevCountTag = badge.getTag();
            if (prevCountTag != null) {
                prevCount = (Long)prevCountTag;
            }

            if (newCount != 0 && newCount != prevCount) {
                Animation shakeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);
                badge.startAnimation(shakeAnimation);
            }

            badge.setText(String.valueOf(newCount));
            badge.setTag(newCount);
        }

        private View inflateViews() {
            View view = mInflater.inflate(R.layout.list_item_module, null);
            ViewHolder holder = new ViewHolder();

            holder.mIcon = (MaterialGlyphView)view.findViewById(R.id.iconView);
            holder.mName = (TextView)view.findViewById(R.id.textView);
            holder.mBadge = (TextView)view.findViewById(R.id.badge1);
            view.setTag(holder);
            return view;
        }

        /**
         * Holds the three child views so that rebinding a recycled row needs no findViewById
         * calls.
         */
        public class ViewHolder {
            public MaterialGlyphView mIcon;
            public TextView mName;
            public TextView mBadge;
        }
    }
}
