/*
 * Base for host screens that show restaurant rooms as tabs above a RoomView, where selecting a tab
 * shows that room. Subclasses must assign mRoomView and mRoomsTabsLayout before
 * super.onViewCreated, which registers this fragment on both. Broadcast receivers keep the screen
 * current: room or section changes rebuild the tabs, table changes re-apply the shown room, and
 * order changes reload orders on table views. invalidateView and onTabLongPress are hooks for
 * subclasses.
 */
package com.velmeren.UI.Modules.HostView.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.UI.Modules.HostView.Views.RestaurantObjectView;
import com.velmeren.UI.Modules.HostView.Views.RoomView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTableFragment extends ICFragment implements TabLayout.OnTabSelectedListener, RoomView.RoomViewListener {
    /**
     * Holds only rooms that have a section, in tab order, so a room's index equals its tab
     * position; invalidateTabs rebuilds the tabs from this list.
     */
    protected List<DBRestaurantRoom> mRooms = new ArrayList<>();
    protected RoomView mRoomView;
    protected TabLayout mRoomsTabsLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRoomsTabsLayout.addOnTabSelectedListener(this);
        mRoomView.setListener(this);
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Sections decide which rooms are listed, so a change to either one triggers a full
        // rebuild through setUpRooms.
        BroadcastManager.observeBroadcasts(observe, mRoomDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBRestaurantRoom.class),
                SyncableEntity.getDataDidChangeEventName(DBRestaurantSection.class));
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBRestaurantObject.class), mTableDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBOrder.class), mOrderChangeReceiver);
    }

    private BroadcastReceiver mRoomDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUpRooms();
            invalidateView();
        }
    };

    /**
     * Re-applies whatever room is shown, which is null if no tab is selected.
     */
    private BroadcastReceiver mTableDataDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // force room view objects to update, can't handle all the logic here
            mRoomView.setRoom(mRoomView.getRoom());
        }
    };

    private BroadcastReceiver mOrderChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadOrders();
        }
    };

    /**
     * Only direct children of the RoomView that are RestaurantObjectViews of type Table are
     * reloaded; any other child is skipped.
     */
    protected void reloadOrders() {
        for (int i = 0; i < mRoomView.getChildCount(); i++) {
            View childView = mRoomView.getChildAt(i);
            if (!(childView instanceof RestaurantObjectView)) {
                continue;
            }
            RestaurantObjectView restaurantObjectView = (RestaurantObjectView) childView;
            if (restaurantObjectView.getType() != DBRestaurantObject.Type.Table) {
                continue;
            }

            restaurantObjectView.reloadOrder();
        }
    }

    protected void invalidateView() {
        // no-op by default; subclasses may override
    }

    /**
     * Detaches the tab listener during the rebuild, so the automatic selection of the first added
     * tab and the reselection below never call onRoomSelected. The selection is restored by
     * position, not by room. For example, with index 2 and only two rooms left, getTabAt returns
     * null and tab 0 stays selected, while RoomView keeps its old room.
     */
    protected void invalidateTabs() {
        mRoomsTabsLayout.removeOnTabSelectedListener(this);
        int selectedIndex = mRoomsTabsLayout.getSelectedTabPosition();
        mRoomsTabsLayout.removeAllTabs();
        for (DBRestaurantRoom room : mRooms) {
            addRoom(room);
        }

        TabLayout.Tab selectedTab = mRoomsTabsLayout.getTabAt(selectedIndex);
        if (selectedTab != null) {
            selectedTab.select();
        }
        mRoomsTabsLayout.addOnTabSelectedListener(this);
    }

    protected void setUpRooms() {
        mRooms.clear();
        // The listener stays attached here, so adding the first tab selects it and shows the first
        // listed room.
        mRoomView.setRoom(null);
        mRoomsTabsLayout.removeAllTabs();
        for (DBRestaurantRoom room : DBRestaurantRoom.getRooms()) {
            DBRestaurantSection section = DBRestaurantSection.findWithRoom(room);
            if (section != null) {
                mRooms.add(room);
                addRoom(room);
            }
        }
    }

    /**
     * Takes the tab's view as the child at the tab position inside the layout's first child.
     */
    protected View getTabView(int index){
        ViewGroup vg = (ViewGroup) mRoomsTabsLayout.getChildAt(0);
        return vg.getChildAt(index);
    }

    protected void addRoom(DBRestaurantRoom room) {
        addRoom(room, false);
    }

    protected void addRoom(DBRestaurantRoom room, boolean selectTab) {
        TabLayout.Tab tab = mRoomsTabsLayout.newTab();
        tab.setTag(room);
        tab.setText(room.roomName);
        mRoomsTabsLayout.addTab(tab);

        if (selectTab) {
            tab.select();
        }
        // Set after addTab, because the tab view exists only once the tab is added. Returning true
        // consumes the long press.
        getTabView(tab.getPosition()).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onTabLongPress(tab);
                return true;
            }
        });
        // Runs once for each added room, so setUpRooms calls invalidateView once per listed room.
        invalidateView();
    }

    protected void onTabLongPress(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag is the room stored in addRoom; tabs without a tag are ignored.
        DBRestaurantRoom room = (DBRestaurantRoom)tab.getTag();
        if (room == null) {
            return;
        }

        onRoomSelected(room);
    }

    protected void onRoomSelected(DBRestaurantRoom room) {
        mRoomView.setRoom(room);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
}
