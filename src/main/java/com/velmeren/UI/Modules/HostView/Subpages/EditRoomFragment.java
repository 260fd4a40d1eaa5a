/*
 * Lets the user edit a restaurant floor plan: one tab per room, a room canvas holding object
 * views, and a palette of template views that are dragged onto the canvas to create new objects.
 * Each create, move, resize, rename or delete is queued in mChangesToSave by entity class, and
 * nothing is written until saveChanges() stores or drops each queued entity and broadcasts one
 * data-change intent per changed class. mSelectedObjectView decides which edit buttons are shown,
 * and an existing object can only be dragged once it is selected. onCreateView binds the views
 * that setUpRooms, called from onResume, and the drag handler rely on later.
 */
package com.velmeren.UI.Modules.HostView.Subpages;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.activeandroid.query.From;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.HostView.EditRoom.EditRoomPopup;
import com.velmeren.UI.Modules.HostView.EditTable.EditRestaurantObjectDialog;
import com.velmeren.UI.Modules.HostView.Views.RestaurantObjectView;
import com.velmeren.UI.Modules.HostView.Views.RoomView;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class EditRoomFragment extends BaseTableFragment implements TabLayout.OnTabSelectedListener, View.OnDragListener {
    /**
     * Compared against each room's mobileId in setUpRooms to pick the tab selected at start; it
     * must be set before onResume runs to have any effect.
     */
    private Long mDefaultRoomMId;

    // Unsaved edits, grouped by entity class; written out in saveChanges()
    private HashMap<Class, Set<SyncableEntity>> mChangesToSave = new HashMap<>();

    /**
     * Buttons of the edit panel, whose visibility selectObjectView sets from the selected object's
     * type and shape.
     */
    private View mEditControlsLayout, mEditButton, mTransformButton, mRotateButton, mDuplicateButton, mNewRoomButton;

    /**
     * The object view the edit panel acts on, or null when nothing is selected. The panel's click
     * handlers dereference it, and they rely on the panel being INVISIBLE, and so not clickable,
     * whenever this is null.
     */
    private RestaurantObjectView mSelectedObjectView;

    public void setDefaultRoomMId(Long defaultRoomMId) {
        mDefaultRoomMId = defaultRoomMId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The tab layout and room view are inherited fields; they are assigned here so that
        // setUpRooms and onRoomSelected can use them later.
        View view = inflater.inflate(R.layout.fragment_edit_room, container, false);
        mRoomsTabsLayout = view.findViewById(R.id.tab_layout);
        mRoomView = view.findViewById(R.id.room_view);
        mEditControlsLayout = view.findViewById(R.id.edit_controls_layout);

        view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the view, marks its entity deleted and queues it. It also clears the
                // selection, because the deleted view is the selected one.
                deleteRestaurantObjectView(mSelectedObjectView);
            }
        });

        mEditButton = view.findViewById(R.id.edit_button);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditObjectDialog(mSelectedObjectView);
            }
        });

        mTransformButton = view.findViewById(R.id.transform_button);
        mTransformButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turns on free resizing for the selected view. The listener queues the entity
                // when the gesture ends, so the new geometry is saved with the next saveChanges().
                mSelectedObjectView.setTransformable(true);
                mSelectedObjectView.setTransformationListener(new RestaurantObjectView.TransformationListener() {
                    @Override
                    public void onTransformationComplete() {
                        addChanges(mSelectedObjectView.getRestaurantObject());
                    }
                });
            }
        });

        mRotateButton = view.findViewById(R.id.rotate_button);
        mRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the transform button but for rotation; the listener replaces any
                // transformation listener set earlier on this view.
                mSelectedObjectView.setRotatable(true);
                mSelectedObjectView.setTransformationListener(new RestaurantObjectView.TransformationListener() {
                    @Override
                    public void onTransformationComplete() {
                        addChanges(mSelectedObjectView.getRestaurantObject());
                    }
                });
            }
        });

        mDuplicateButton = view.findViewById(R.id.duplicate_button);
        mDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copy keeps the source's size, position, rotation and section but not its
                // name, so it first appears on top of the source. It is then added to the canvas
                // and selected.
                DBRestaurantObject duplicate = duplicateObject(mSelectedObjectView.getRestaurantObject());
                addChanges(duplicate);

                RestaurantObjectView duplicateView = new RestaurantObjectView(getActivity(), duplicate);
                addObjectView(duplicateView);
                selectObjectView(duplicateView);
            }
        });

        mNewRoomButton = view.findViewById(R.id.new_room_button);
        mNewRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null room tells showEditRoomDialog to create a new room instead of renaming
                // one.
                showEditRoomDialog(null, v);
            }
        });

        // Drops from both palette templates and existing object views arrive here; onDrag tells
        // them apart by the dragged view's class.
        mRoomView.setOnDragListener(this);

        setUpTablesTemplates(view);
        return view;
    }

    /**
     * A first tap selects an object, and only a long press on the already selected object starts
     * moving it; long presses on other objects are ignored.
     */
    @Override
    public void onTableLongPress(RestaurantObjectView objectView) {
        if (objectView != mSelectedObjectView) {
            return;
        }
        startDragView(objectView);
    }

    /**
     * Passes the view itself as the drag's local state so onDrag can read its tag or cast it back.
     * Without a displayed room nothing starts, so a drop never runs against a null room.
     */
    private void startDragView(final View view) {
        if (mRoomView.getRoom() == null) {
            return;
        }

        // Bounding size of the view at its current rotation; the shadow bitmap is given this size
        // so the rotated drawing is not clipped.
        final PointF actualSize = GraphicsHelper.sizeAfterRotation(view.getRotation(),
                new PointF(view.getWidth(), view.getHeight()));

        // Shadow is drawn rotated like the dragged view, centered in its rotated bounds
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) {
            @Override
            public void onDrawShadow(Canvas canvas) {
                // Rotates around the center of the bounding box, then shifts the unrotated view so
                // its center lands on that pivot. For example, a 100x60 view in a 120x110 box is
                // shifted by (10, 25), which puts its center at (60, 55).
                canvas.rotate(view.getRotation(), actualSize.x / 2, actualSize.y / 2);
                canvas.translate((actualSize.x - view.getWidth()) / 2, (actualSize.y - view.getHeight()) / 2);
                super.onDrawShadow(canvas);
            }

            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                // The touch point is the shadow's center, which matches onDrag subtracting half
                // the rotated size from the drop point.
                outShadowSize.set((int) actualSize.x, (int) actualSize.y);
                outShadowTouchPoint.set(outShadowSize.x / 2, outShadowSize.y / 2);
            }
        };
        view.startDrag(null, shadowBuilder, view, 0);
    }

    /**
     * With a null room the popup creates a room; otherwise it renames or deletes the given room.
     */
    private void showEditRoomDialog(@Nullable final DBRestaurantRoom editedRoom, View anchorView) {
        final EditRoomPopup editRoomPopup = new EditRoomPopup(getActivity());

        if (editedRoom != null) {
            editRoomPopup.setName(editedRoom.roomName);
            editRoomPopup.setEditState(false);
        }

        editRoomPopup.setListener(new EditRoomPopup.EventListener() {
            @Override
            public void onNameSelected(String name) {
                // Names must be unique across rooms. The edited room itself is excluded by
                // mobileId, so saving its unchanged name is accepted. On a clash the popup stays
                // open.
                for (DBRestaurantRoom room : mRooms) {
                    if (name.equals(room.roomName) &&
                            (editedRoom == null || !editedRoom.mobileId.equals(room.mobileId))) {
                        ICAlertDialog.toastError(R.string.restaurant_room_name_already_exist);
                        return;
                    }
                }

                // A new room is appended to mRooms before addRoom, and createNewRoom has already
                // queued it together with its default section.
                if (editedRoom == null) {
                    DBRestaurantRoom newRoom = createNewRoom();
                    newRoom.roomName = name;
                    mRooms.add(newRoom);
                    addRoom(newRoom, true);
                } else {
                    // Renaming only queues the room and redraws the tab titles; nothing is written
                    // until saveChanges().
                    editedRoom.roomName = name;
                    addChanges(editedRoom);
                    invalidateTabs();
                }

                editRoomPopup.dismiss();
            }

            @Override
            public void onDelete() {
                // The popup closes first. For a popup opened to create a room there is nothing to
                // delete.
                editRoomPopup.dismiss();
                if (editedRoom == null) {
                    return;
                }

                removeRoom(editedRoom);
            }
        });
        editRoomPopup.showAsDropDown(anchorView);
    }

    /**
     * Marks the room deleted and cascades the deletion to its section and objects, both those
     * stored in the database and those that exist only in the pending changes.
     */
    private void removeRoom(@NonNull DBRestaurantRoom deletedRoom) {
        deletedRoom.markAsDeleted();
        addChanges(deletedRoom);

        // A room that was never saved only has its sections and objects among the pending changes
        if (deletedRoom.getId() == null) {
            // These sections and objects are already in the change sets, so marking them deleted
            // is enough. Because their id is null, saveChanges() drops them instead of saving
            // them.
            for (DBRestaurantSection section : getChangesForClass(DBRestaurantSection.class)) {
                if (!section.roomMobileId.equals(deletedRoom.mobileId)) {
                    continue;
                }
                section.markAsDeleted();
                for (DBRestaurantObject object : getChangesForClass(DBRestaurantObject.class)) {
                    if (object.sectionMobileId.equals(section.mobileId)) {
                        object.markAsDeleted();
                    }
                }
            }
        }

        // A stored section and its stored objects are queued as deleted. Pending objects are then
        // matched by either section id or mobile id, because a new object may only carry one of
        // the two.
        DBRestaurantSection relativeSection = DBRestaurantSection.findWithRoom(deletedRoom);
        if (relativeSection != null) {
            relativeSection.markAsDeleted();
            addChanges(relativeSection);
            for (DBRestaurantObject object : DBRestaurantObject.findAllInSection(relativeSection)) {
                object.markAsDeleted();
                addChanges(object);
            }
            // Pending objects of this section that are not stored yet are marked deleted as well
            for (DBRestaurantObject object : getChangesForClass(DBRestaurantObject.class)) {
                if (relativeSection.hasMatchingIdOrMobileId(object.sectionId, object.sectionMobileId)) {
                    object.markAsDeleted();
                }
            }
        }

        // Clears the canvas if it is showing the deleted room.
        if (mRoomView.getRoom().equals(deletedRoom)) {
            mRoomView.setRoom(null);
        }
        // The tab index is read from mRooms, so tabs and mRooms must stay in the same order, and
        // the tab must be removed before the room leaves the list.
        mRoomsTabsLayout.removeTabAt(mRooms.indexOf(deletedRoom));
        mRooms.remove(deletedRoom);
    }

    /**
     * Each new room gets one default section. onDrag later finds this section among the pending
     * changes by roomMobileId, because the database has no row for it until the room is saved.
     */
    private DBRestaurantRoom createNewRoom() {
        DBRestaurantRoom room = new DBRestaurantRoom();
        room.companyId = UserSession.getInstance().getCurrentCompanyId();

        DBRestaurantSection defaultSection = new DBRestaurantSection();
        defaultSection.setRoom(room);
        defaultSection.companyId = UserSession.getInstance().getCurrentCompanyId();

        addChanges(room);
        addChanges(defaultSection);
        return room;
    }

    /**
     * After the base class builds the tabs, selects the first room whose mobileId matches
     * mDefaultRoomMId. If no room matches, the base class's choice stays.
     */
    @Override
    protected void setUpRooms() {
        super.setUpRooms();
        for (int i = 0; i < mRooms.size(); i++) {
            DBRestaurantRoom room = mRooms.get(i);
            if (room.mobileId.equals(mDefaultRoomMId)) {
                TabLayout.Tab tab = mRoomsTabsLayout.getTabAt(i);
                if (tab != null) {
                    tab.select();
                }
                break;
            }
        }
    }

    /**
     * The tab's tag holds its room; the edit popup is anchored below that tab's view.
     */
    @Override
    protected void onTabLongPress(TabLayout.Tab tab) {
        DBRestaurantRoom room = (DBRestaurantRoom) tab.getTag();
        showEditRoomDialog(room, getTabView(tab.getPosition()));
    }

    /**
     * Builds the template object for each palette view and stores it as the view's tag. onDrag
     * copies the tag, so a template itself is never added to a room or queued.
     */
    private void setUpTablesTemplates(View container) {
        // Table sizes are converted from the pixel value getDimension returns into dp before being
        // stored on the templates.
        float tableSizeDp = GraphicsHelper.pxToDp(getActivity(),
                getResources().getDimension(R.dimen.restaurant_room_object_size_small));

        float bigObjectSpace = GraphicsHelper.pxToDp(getActivity(),
                getResources().getDimension(R.dimen.restaurant_room_object_size_large));

        DBRestaurantObject ovalTable = new DBRestaurantObject(DBRestaurantObject.Type.Table,
                DBRestaurantObject.Shape.Oval);
        ovalTable.width = tableSizeDp;
        ovalTable.height = tableSizeDp;

        DBRestaurantObject rectangleTable = new DBRestaurantObject(DBRestaurantObject.Type.Table,
                DBRestaurantObject.Shape.Rectangle);
        rectangleTable.width = tableSizeDp;
        rectangleTable.height = tableSizeDp;

        DBRestaurantObject rectangle2Table = new DBRestaurantObject(DBRestaurantObject.Type.Table,
                DBRestaurantObject.Shape.Rectangle);
        rectangle2Table.width = bigObjectSpace;
        rectangle2Table.height = tableSizeDp;

        DBRestaurantObject rhombusTable = new DBRestaurantObject(DBRestaurantObject.Type.Table,
                DBRestaurantObject.Shape.Rectangle);
        rhombusTable.width = tableSizeDp;
        rhombusTable.height = tableSizeDp;
        // The rhombus is a square rectangle turned by 45 degrees, and the wall template reuses the
        // same angle.
        float rhombusRotation = 45f;
        rhombusTable.rotation = rhombusRotation;

        DBRestaurantObject wallObject = new DBRestaurantObject(DBRestaurantObject.Type.Wall,
                DBRestaurantObject.Shape.Rectangle);
        wallObject.width = getResources().getDimension(R.dimen.restaurant_wall_width);
        wallObject.height = getResources().getDimension(R.dimen.restaurant_wall_height);
        wallObject.rotation = rhombusRotation;

        DBRestaurantObject flowerObject = new DBRestaurantObject(DBRestaurantObject.Type.Flower,
                DBRestaurantObject.Shape.Oval);
        flowerObject.width = tableSizeDp;
        flowerObject.height = tableSizeDp;

        DBRestaurantObject areaObject = new DBRestaurantObject(DBRestaurantObject.Type.Area,
                DBRestaurantObject.Shape.Rectangle);
        areaObject.width = bigObjectSpace;
        areaObject.height = tableSizeDp;

        DBRestaurantObject textObject = new DBRestaurantObject(DBRestaurantObject.Type.Text,
                DBRestaurantObject.Shape.Rectangle);
        textObject.width = tableSizeDp;
        textObject.height = tableSizeDp;

        // Only some palette views get a drawable from their template here; the wall, flower and
        // text views keep the look their layout gives them.
        Activity activity = getActivity();
        View circleView = container.findViewById(R.id.circleView_table_view);
        circleView.setBackground(ovalTable.getDrawable(activity));
        circleView.setTag(ovalTable);

        View squareView = container.findViewById(R.id.square_table_view);
        squareView.setBackground(rectangleTable.getDrawable(activity));
        squareView.setTag(rectangleTable);

        View rectangleView = container.findViewById(R.id.rectangle_table_view);
        rectangleView.setBackground(rectangle2Table.getDrawable(activity));
        rectangleView.setTag(rectangle2Table);

        View rhombusView = container.findViewById(R.id.rhombus_table_view);
        rhombusView.setBackground(rhombusTable.getDrawable(activity));
        rhombusView.setTag(rhombusTable);

        View wallView = container.findViewById(R.id.wall_view);
        wallView.setTag(wallObject);

        View flowerView = container.findViewById(R.id.flower_view);
        flowerView.setTag(flowerObject);

        View areaView = container.findViewById(R.id.area_view);
        areaView.setBackground(areaObject.getDrawable(activity));
        areaView.setTag(areaObject);

        View textView = container.findViewById(R.id.text_view);
        textView.setTag(textObject);

        // All templates share one listener, so any palette item starts a drag on long press
        // without being selected.
        circleView.setOnLongClickListener(mObjectLongPressListener);
        squareView.setOnLongClickListener(mObjectLongPressListener);
        rectangleView.setOnLongClickListener(mObjectLongPressListener);
        rhombusView.setOnLongClickListener(mObjectLongPressListener);
        wallView.setOnLongClickListener(mObjectLongPressListener);
        flowerView.setOnLongClickListener(mObjectLongPressListener);
        areaView.setOnLongClickListener(mObjectLongPressListener);
        textView.setOnLongClickListener(mObjectLongPressListener);
    }

    /**
     * Returning true consumes the long click so no ordinary click follows the drag.
     */
    private View.OnLongClickListener mObjectLongPressListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            startDragView(v);
            return true;
        }
    };

    @Override
    public void onRoomViewLongPress(RoomView roomView) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the rooms on every resume, which also reapplies the default tab and, through
        // onRoomSelected, the pending object changes.
        setUpRooms();
    }

    /**
     * Writes every queued entity. An entity that is marked deleted and has no database id is
     * removed with deleteWithRelations; every other entity is marked updated and saved without
     * relations. Then one dataDidChange intent is broadcast per distinct class that had entries.
     */
    public void saveChanges() {
        Set<Class> changedClasses = new HashSet<>();
        for (Class objectClass : mChangesToSave.keySet()) {
            // The keys are only ever filled by addChanges with classes of SyncableEntity objects,
            // so this cast holds for every key.
            for (SyncableEntity object : getChangesForClass((Class<? extends SyncableEntity>) objectClass)) {
                // Entities created and deleted before ever being saved are just dropped
                if (object.isDeleted && object.id == null) {
                    object.deleteWithRelations();
                } else {
                    object.markAsUpdated();
                    object.saveWithoutRelations();
                }
                // Collecting into a set means a class is broadcast once however many of its
                // entities were written.
                changedClasses.add(object.getClass());
            }
        }
        for (Class changedClass : changedClasses) {
            IntentBuilder.dataDidChange(changedClass).broadcast();
        }
    }

    /**
     * The set for a class is created on first use. removeFromCache is called each time an entity
     * is queued, before it is added.
     */
    private <T extends SyncableEntity> void addChanges(T object) {
        Set<SyncableEntity> classObjects = mChangesToSave.get(object.getClass());
        if (classObjects == null) {
            classObjects = new HashSet<>();
            mChangesToSave.put(object.getClass(), classObjects);
        }
        object.removeFromCache();
        classObjects.add(object);
    }

    private <T extends SyncableEntity> Set<T> getChangesForClass(Class<T> modelClass) {
        Set<SyncableEntity> objects = mChangesToSave.get(modelClass);
        // Returns the live stored set, so callers that mark entries deleted change the queued
        // entities directly. When nothing is queued for the class it returns a fresh empty set
        // that is not stored, so adding to it queues nothing.
        return objects == null ? new HashSet<T>() : (Set<T>) objects;
    }

    @Override
    public void onTableClicked(RestaurantObjectView objectView) {
        // Tapping the selected object again deselects it, as selectObjectView toggles.
        selectObjectView(objectView);
    }

    /**
     * Clears the old highlight, toggles or moves the selection, and shows the edit panel, grid and
     * title for the result. Passing null always ends with no selection.
     */
    private void selectObjectView(RestaurantObjectView objectView) {
        if (mSelectedObjectView != null) {
            mSelectedObjectView.setSelected(false);
        }

        // Selecting the already selected view toggles the selection off
        mSelectedObjectView = objectView == mSelectedObjectView ? null : objectView;
        if (mSelectedObjectView != null) {
            mSelectedObjectView.setSelected(true);

            DBRestaurantObject object = objectView.getRestaurantObject();
            // The edit button shows only for editable types, transform is hidden for text objects,
            // and rotate is hidden for ovals.
            boolean isEditable = object.getType().isEditable();
            mEditButton.setVisibility(isEditable ? View.VISIBLE : View.GONE);

            boolean isTextObject = object.getType() == DBRestaurantObject.Type.Text;
            mTransformButton.setVisibility(isTextObject ? View.GONE : View.VISIBLE);

            boolean isRotatable = object.getShape() != DBRestaurantObject.Shape.Oval;
            mRotateButton.setVisibility(isRotatable ? View.VISIBLE : View.GONE);
        }

        boolean showEditPanel = mSelectedObjectView != null;
        // INVISIBLE rather than GONE keeps the panel's space in the layout, so the canvas does not
        // move when the selection changes.
        mEditControlsLayout.setVisibility(showEditPanel ? View.VISIBLE : View.INVISIBLE);

        mRoomView.setShowGrid(showEditPanel);

        // For example, a table named T1 in the room Terrace gives the title "T1 - Terrace". This
        // reads the displayed room, which is set whenever an object can be selected.
        String title = showEditPanel ?
                String.format("%s - %s", mSelectedObjectView.getName(), mRoomView.getRoom().roomName) :
                LocalizationManager.getString(R.string.restaurant_customize_floor_map);

        getNavigationItem().setTitle(title);
    }

    @Override
    public void onRoomClicked(RoomView roomView) {
        // A tap on empty floor ends resize and rotate mode for the selected object but keeps it
        // selected.
        if (mSelectedObjectView != null) {
            mSelectedObjectView.setTransformable(false);
            mSelectedObjectView.setRotatable(false);
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // This is the view passed as local state in startDragView: either a palette template view
        // or a RestaurantObjectView.
        View dragView = (View) event.getLocalState();

        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DROP:
                // The drop point is the shadow's center, so half of the rotated bounding size is
                // subtracted to get the object's top-left corner.
                final int roomWidth = mRoomView.getWidth();
                final int roomHeight = mRoomView.getHeight();
                PointF effectiveDraggedObjectSize =
                        GraphicsHelper.sizeAfterRotation(dragView.getRotation(),
                                new PointF(dragView.getWidth(), dragView.getHeight()));

                // Keep the object inside the room and snap its position to an 8dp grid
                int gridSize = GraphicsHelper.dpToPx(getActivity(), 8);
                // The position is clamped to the room and then snapped to the grid. For example,
                // with a 16px grid, a 100px-wide object dropped at x=250 in an 800px room gives
                // 200, which is 12.5 cells, rounded to 13, so x=208. Because min comes after max,
                // an object wider than the room ends up at a negative x.
                float newX = event.getX() - (effectiveDraggedObjectSize.x / 2);
                newX = Math.max(newX, 0);
                newX = Math.min(newX, roomWidth - effectiveDraggedObjectSize.x);
                newX = Math.round(newX / gridSize);
                newX = gridSize * newX;

                float newY = event.getY() - (effectiveDraggedObjectSize.y / 2);
                newY = Math.max(newY, 0);
                newY = Math.min(newY, roomHeight - effectiveDraggedObjectSize.y);
                newY = Math.round(newY / gridSize);
                newY = gridSize * newY;

                // Dragging a template creates a new object; dragging an existing one moves it
                boolean isNewObjectMove = !(dragView instanceof RestaurantObjectView);
                RestaurantObjectView objectView;
                if (isNewObjectMove) {
                    // The tag is the template set in setUpTablesTemplates; it is copied so every
                    // drop creates a separate entity.
                    DBRestaurantObject template = (DBRestaurantObject) dragView.getTag();

                    DBRestaurantObject newObject = duplicateObject(template);

                    // The template's absolute size is turned into a size relative to the current
                    // room's width and height.
                    newObject.setRelativeWidth(newObject.width, roomWidth);
                    newObject.setRelativeHeight(newObject.height, roomHeight);
                    newObject.companyId = UserSession.getInstance().getCurrentCompanyId();

                    DBRestaurantRoom room = mRoomView.getRoom();
                    DBRestaurantSection section = null;
                    // A room that is not yet saved only has its section among the pending changes;
                    // a stored room's section is looked up in the database.
                    if (room.getId() == null) {
                        for (DBRestaurantSection s : getChangesForClass(DBRestaurantSection.class)) {
                            if (s.roomMobileId.equals(room.mobileId)) {
                                section = s;
                                break;
                            }
                        }
                    } else {
                        section = DBRestaurantSection.findWithRoom(room);
                    }
                    // Without a section the drop is consumed and no object is created.
                    if (section == null) {
                        ICAlertDialog.toastError("Can't found section for this table");
                        return true;
                    }
                    newObject.setSection(section);

                    // A new object is shown and selected at once, so the edit panel appears for
                    // it.
                    objectView = new RestaurantObjectView(getActivity(), newObject);
                    addObjectView(objectView);
                    selectObjectView(objectView);
                } else {
                    objectView = (RestaurantObjectView) dragView;
                }

                DBRestaurantObject object = objectView.getRestaurantObject();
                // The position is stored relative to the room size after the snapping above, for
                // both new and moved objects.
                object.setRelativeX(newX, roomWidth);
                object.setRelativeY(newY, roomHeight);

                // A new editable object is not queued here; onDone queues it, and onCanceled
                // removes it if it was never queued. Moved objects and non-editable new objects
                // are queued right away.
                if (isNewObjectMove && objectView.getType().isEditable()) {
                    showEditObjectDialog(objectView);
                } else {
                    addChanges(object);
                }

                objectView.invalidate();
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_EXITED:
                break;
        }
        return true;
    }

    /**
     * Adds the view to the canvas and redraws it; the entity is queued separately by the caller.
     */
    private void addObjectView(RestaurantObjectView objectView) {
        mRoomView.addRestaurantObjectView(objectView);
        mRoomView.invalidate();
    }

    /**
     * Copies shape, geometry, rotation, company, capacity, section, table type and texture into a
     * new entity, leaving out the name. Drops from a template have no section yet, so onDrag sets
     * one afterwards.
     */
    private DBRestaurantObject duplicateObject(DBRestaurantObject sourceObject) {
        DBRestaurantObject newObject = new DBRestaurantObject();
        newObject.shape = sourceObject.getShape().id;
        newObject.width = sourceObject.width;
        newObject.height = sourceObject.height;
        newObject.coordinateX = sourceObject.coordinateX;
        newObject.coordinateY = sourceObject.coordinateY;
        newObject.rotation = sourceObject.rotation;
        newObject.companyId = sourceObject.companyId;
        newObject.capacity = sourceObject.capacity;
        newObject.sectionId = sourceObject.sectionId;
        newObject.sectionMobileId = sourceObject.sectionMobileId;
        newObject.tableType = sourceObject.tableType;
        newObject.texture = sourceObject.texture;
        return newObject;
    }

    /**
     * Opens the name and capacity dialog. Its callbacks decide whether the object is queued, left
     * unqueued or deleted.
     */
    private void showEditObjectDialog(final RestaurantObjectView objectView) {
        final DBRestaurantObject restaurantObject = objectView.getRestaurantObject();
        EditRestaurantObjectDialog editDialog = new EditRestaurantObjectDialog();
        editDialog.setRestaurantObject(restaurantObject);

        editDialog.setListener(new EditRestaurantObjectDialog.EventListener() {
            @Override
            public void onDone(String name, int capacity) {
                // A name already used by another table in the same section is rejected, and the
                // entity is left unchanged.
                if (EditRoomFragment.this.sameSectionContainsTableWithName(restaurantObject, name)) {
                    ICAlertDialog.toastError(R.string.restaurant_table_name_duplication_in_room);
                    return;
                }

                // Only a confirmed edit queues the object, which is what onCanceled checks to
                // recognize a freshly dropped object.
                restaurantObject.name = name;
                restaurantObject.capacity = capacity;
                addChanges(restaurantObject);
                objectView.invalidate();
            }

            @Override
            public void onCanceled() {
                // An object with no database id that is not in the queued changes was dropped and
                // never confirmed, so cancelling removes it. It is queued as deleted, and
                // saveChanges() later drops it because its id is null.
                boolean isNewObject = restaurantObject.getId() == null;

                // A freshly dropped object that was never confirmed is removed again
                boolean containsInChanges = getChangesForClass(DBRestaurantObject.class).contains(restaurantObject);
                if (isNewObject && !containsInChanges) {
                    deleteRestaurantObjectView(objectView);
                }
            }

            @Override
            public void onDeleteTable() {
                // Deletion is queued like any other change and written only on saveChanges().
                deleteRestaurantObjectView(objectView);
            }
        });
        editDialog.show(getChildFragmentManager(), EditRestaurantObjectDialog.class.getName());
    }

    /**
     * Checks the proposed name against the other tables of the object's section, both queued and
     * stored. When no relation clause can be built it returns false without checking the queued
     * objects.
     */
    private boolean sameSectionContainsTableWithName(DBRestaurantObject object, String name) {
        From select = SyncableEntity.getRelationClause(DBRestaurantObject.class,
                new Pair<>("sectionId", object.sectionId),
                new Pair<>("sectionMobileId", object.sectionMobileId));

        if (select == null) {
            return false;
        }

        // Queued entities go in first; HashSet.addAll keeps an existing element, so a stored row
        // equal to a queued entity does not replace it, and the queued state, possibly renamed or
        // deleted, is what gets checked.
        Set<DBRestaurantObject> objectsToCheck = new HashSet<>(getChangesForClass(DBRestaurantObject.class));
        objectsToCheck.addAll(select.and("isDeleted = 0").execute());

        // Non-table objects, deleted objects and the object being edited never count as clashes.
        for (DBRestaurantObject iterationObject : objectsToCheck) {
            if (iterationObject.getType() != DBRestaurantObject.Type.Table ||
                    iterationObject.isDeleted ||
                    iterationObject.equals(object)) {
                continue;
            }

            // Objects match by either section mobile id or section id, because one of them may be
            // missing on objects that have not been saved yet.
            boolean sameObjectSection =
                    (iterationObject.sectionMobileId != null &&
                            iterationObject.sectionMobileId.equals(object.sectionMobileId)) ||
                    (iterationObject.sectionId != null &&
                            iterationObject.sectionId.equals(object.sectionId));

            if (sameObjectSection && iterationObject.name != null && iterationObject.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the view, queues the entity as deleted, and clears the selection and edit panel if
     * this view was selected.
     */
    private void deleteRestaurantObjectView(RestaurantObjectView objectView) {
        mRoomView.removeView(objectView);
        DBRestaurantObject object = objectView.getRestaurantObject();
        object.markAsDeleted();
        addChanges(object);

        if (mSelectedObjectView == objectView) {
            selectObjectView(null);
        }
    }

    /**
     * After the base class loads the room, the queued object changes are laid over it: queued
     * deleted objects are removed from the canvas, and other queued objects of this room's section
     * are added. A room with no stored section returns before this step.
     */
    @Override
    protected void onRoomSelected(DBRestaurantRoom room) {
        super.onRoomSelected(room);

        // Re-apply unsaved object changes on top of the room loaded from the database
        Set<DBRestaurantObject> sectionObjects = getChangesForClass(DBRestaurantObject.class);
        DBRestaurantSection relativeSection = DBRestaurantSection.findWithRoom(room);
        if (relativeSection == null) {
            return;
        }

        for (DBRestaurantObject object : sectionObjects) {
            // Deleted objects are removed whatever their section, since removing one that is not
            // on the canvas only needs to match nothing.
            if (object.isDeleted) {
                mRoomView.removeRestaurantObject(object);
                continue;
            }
            // The match uses either id because a new object may carry only its section's mobile
            // id.
            if (relativeSection.hasMatchingIdOrMobileId(object.sectionId, object.sectionMobileId)) {
                mRoomView.addRestaurantObject(object);
            }
        }
        mRoomView.invalidate();
    }
}
