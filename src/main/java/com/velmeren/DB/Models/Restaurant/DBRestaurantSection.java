/*
 * Stores a section of a room, linked by both the room's server id and its mobile id. It lists the
 * floor objects placed in it and, once it receives a permanent server id, updates those objects to
 * carry both of its ids.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBRestaurantSection", id = "_id")
public class DBRestaurantSection extends SyncableEntity {
    @Column public Integer roomId;
    @Column public Long roomMobileId;
    @Column public String color;
    @Column public Integer companyId;

    public void setRoom(DBRestaurantRoom room) {
        this.roomId = room.id;
        this.roomMobileId = room.mobileId;
    }

    /**
     * Prefers the room's server id over its mobile id; executeSingle returns only one section even
     * when the room has several, and null comes back when the room has neither id.
     */
    public static DBRestaurantSection findWithRoom(DBRestaurantRoom room) {
        From query = new Select().from(DBRestaurantSection.class);
        if (room.id != null) {
            return query.where("roomId = ?", room.id).executeSingle();
        }

        if (room.mobileId != null) {
            return query.where("roomMobileId = ?", room.mobileId).executeSingle();
        }

        return null;
    }

    /**
     * When this section has neither id, no section filter is added and every non-deleted object is
     * returned.
     */
    public List<DBRestaurantObject> getRestaurantObjects() {
        From query = new Select().from(DBRestaurantObject.class).where("isDeleted = 0");
        if (this.id != null) {
            query.and("sectionId = ?", this.id);
        } else if (this.mobileId != null) {
            query.and("sectionMobileId = ?", this.mobileId);
        }

        return query.execute();
    }

    /**
     * Children are found by sectionMobileId only, then each receives both ids through setSection
     * and is saved in one transaction that rolls back entirely if any save throws.
     */
    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        List<DBRestaurantObject> children = new Select()
                .from(DBRestaurantObject.class)
                .where("sectionMobileId = ?", this.mobileId)
                .execute();
        ActiveAndroid.beginTransaction();
        try {
            for (DBRestaurantObject restaurantObject : children) {
                restaurantObject.setSection(this);
                restaurantObject.saveWithoutRelations();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
