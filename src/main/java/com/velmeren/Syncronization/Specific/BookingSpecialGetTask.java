/*
 * Downloads specific bookings by id and replaces their local rows. It plays a notification sound
 * when an online-website booking arrives that was not stored locally before. execute() records
 * which requested ids already exist before the request, and onImportedObtainedEntities compares
 * the imported bookings against that record. A null or empty id list finishes at once without a
 * request.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSpecialGetTask extends SpecialGetTask {
    /**
     * Ids of requested bookings that were already in the database before the request; filled in
     * execute() and read after the import. The set is never cleared, so reusing a task instance
     * keeps earlier ids.
     */
    private Set<Integer> mObjectsExistedInDbSet = new HashSet<>();
    private List<Integer> mEntityIdsList;

    /**
     * Joins the ids into an "id IN (...)" clause to find which requested bookings already exist
     * locally.
     */
    private List<DBBooking> existingObjects(List<Integer> entityIdsList) {
        String stringIds = ListHelper.join(entityIdsList);
        String where = String.format("%s IN (%s)", "id", stringIds);

        return new Select()
                .from(getEntityClass())
                .where(where).execute();
    }

    public BookingSpecialGetTask(List<Integer> entityIdsList) {
        super(1, "bookings/specific", new HashMap<>(), DBBooking.class);

        mEntityIdsList = entityIdsList;
    }

    @Override
    protected String getRequestBody() {
        // Same body form as the add-ons task: for ids 3 and 8 the body is the bare array "[3, 8]".
        final String params = Arrays.toString(mEntityIdsList.toArray());

        JSONObject json = new JSONObject() {
            @Override
            public String toString() {
                return params;
            }
        };

        return json.toString();
    }

    @Override
    public void execute() {
        // Start and finish are signalled one after the other, so the surrounding scenario moves on
        // without a network call and the existing-ids set stays empty.
        if (mEntityIdsList == null || mEntityIdsList.size() == 0) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
        } else {
            List<DBBooking> existingObjects = existingObjects(mEntityIdsList);
            for (DBBooking booking : existingObjects) {
                mObjectsExistedInDbSet.add(booking.id);
            }

            super.execute();
        }
    }

    @Override
    protected List<? extends SyncableEntity> replaceEntitiesFromArray(Class<? extends SyncableEntity> entityClass, JSONArray dataArray) throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        List<SyncableEntity> objects = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jsonObject = dataArray.getJSONObject(i);
            // Empty JSON objects in the response are skipped and create no entity.
            if (jsonObject.length() == 0) {
                continue;
            }
            SyncableEntity object = DBBooking.replaceFromJSON(entityClass, jsonObject, true);
            objects.add(object);
        }

        return objects;
    }

    @Override
    protected void onImportedObtainedEntities(List<? extends SyncableEntity> entities) {
        super.onImportedObtainedEntities(entities);

        // When audible online-booking alerts are turned off, no sound check is made.
        if (!Settings.getBool(Settings.ONLINE_BOOKING_AUDIBLE_SOUND)) {
            return;
        }

        boolean playNotificationSound = false;

        for (SyncableEntity entity : entities) {
            if (!(entity instanceof DBBooking)) {
                continue;
            }

            DBBooking booking = (DBBooking)entity;
            // The flag is overwritten on each pass, and the break keeps the first true value. For
            // [existing online booking, new online booking], the first pass gives false and the
            // second gives true, which stops the loop. The source id is compared with the
            // OnlineWebsite enum ordinal, so the enum order must match the stored source ids.
            playNotificationSound = booking.bookingSourceId != null &&
                    booking.bookingSourceId == DBBooking.Source.OnlineWebsite.ordinal() &&
                    !mObjectsExistedInDbSet.contains(booking.id);
            if (playNotificationSound) {
                break;
            }
        }

        if (playNotificationSound) {
            // Plays at most once per import, however many new online bookings arrived.
            AudioManager.notificationRingtone();
        }
    }
}
