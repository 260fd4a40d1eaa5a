/*
 * Stores a restaurant room, and getRooms lists those not flagged deleted. Once the room receives
 * its permanent server id, sections created against its mobile id are updated to carry both ids.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBRestaurantRoom", id = "_id")
public class DBRestaurantRoom extends SyncableEntity {
    @Column public String roomName;
    @Column public String texture;
    @Column public boolean isImageChanged;
    @Column public Integer roomId;
    @Column public Integer companyId;

    public static List<DBRestaurantRoom> getRooms() {
        return new Select()
                .from(DBRestaurantRoom.class)
                .where("isDeleted = 0")
                .execute();
    }

    /**
     * Finds child sections by roomMobileId, copies this room's ids into each and saves them in one
     * transaction; if any save throws, setTransactionSuccessful is skipped and endTransaction
     * rolls every change back.
     */
    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        List<DBRestaurantSection> sections = new Select()
                .from(DBRestaurantSection.class)
                .where("roomMobileId = ?", this.mobileId)
                .execute();

        if(sections == null) return;

        ActiveAndroid.beginTransaction();
        try {
            for (DBRestaurantSection section : sections) {
                section.setRoom(this);
                section.saveWithoutRelations();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
