/*
 * Finds customer notes that live bookings refer to but that are absent locally, and fetches them
 * by id in pages of 50, using the same offset and raw-array body scheme as the customer fetch.
 * Before the standard processing runs, the reply's data array is rewritten as an object whose
 * inserted list holds the notes. The row version update is overridden to do nothing.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissingNotesGetTask extends StandardGetTask {
    private static final int REQUEST_PAGE_SIZE = 50;

    private List<Integer> mNotesIdsList;
    private List<Integer> mCurrentParamsToSend;
    private int mNotesIdsListOffset;

    public MissingNotesGetTask() {
        super(1, "customer/notes/specific", new HashMap<>(), DBCustomerNote.class);
    }

    /**
     * This constructor only passes its arguments through; execute still builds the id list from
     * bookings and notes.
     */
    public MissingNotesGetTask(int requestMethod, String resourceUrl, Map<String, Object> params, Class<? extends SyncableEntity> entityClass) {
        super(requestMethod, resourceUrl, params, entityClass);
    }

    @Override
    protected boolean isLastPageProcessed() {
        // Never reached with an empty list, because execute returns early in that case.
        return mNotesIdsListOffset >= mNotesIdsList.size();
    }

    @Override
    protected void requestNextPage() {
        // For 70 ids, the second page is indices 50 to 70, and the offset then becomes 100.
        mCurrentParamsToSend = mNotesIdsList.subList(mNotesIdsListOffset,
                Math.min(mNotesIdsListOffset + REQUEST_PAGE_SIZE, mNotesIdsList.size()));

        mNotesIdsListOffset += REQUEST_PAGE_SIZE;

        super.requestNextPage();
    }

    @Override
    public void execute() {
        mNotesIdsList = prepareNotesIdsList();
        // With nothing missing, start and finish are reported without any request.
        if (mNotesIdsList.size() == 0) {
            notifyListenerOfStart();
            notifyListenerOfFinish();
            return;
        }

        mCurrentParamsToSend = mNotesIdsList.subList(0, Math.min(REQUEST_PAGE_SIZE, mNotesIdsList.size()));

        mNotesIdsListOffset = REQUEST_PAGE_SIZE;

        super.execute();
    }

    @Override
    protected String getRequestBody() {
        // Produces a body such as "[3, 8]", a bare JSON array, for the same reason as in the
        // customer fetch.
        final String params = Arrays.toString(mCurrentParamsToSend.toArray());
        // this little trick is easiest way to write raw JSON
        return new JSONObject() {
            @Override
            public String toString() {
                return params;
            }
        }.toString();
    }

    /**
     * Unlike the customer fetch, this always queries the database. customerNoteId IS NOT NULL
     * leaves out bookings that have no note, and there is no isInserted filter.
     */
    private List<Integer> prepareNotesIdsList() {

        Set<Integer> notesIdsSet = new HashSet<>();

        List<DBBooking> bookingsWithMissingNotes = new Select().from(DBBooking.class)
                .leftJoin(DBCustomerNote.class).on("DBBooking.customerNoteId = DBCustomerNote.id")
                .where("DBBooking.isDeleted = 0")
                .and("DBBooking.cancelDates IS NULL")
                .and("DBBooking.customerNoteId IS NOT NULL")
                .and("DBCustomerNote.id IS NULL")
                .execute();

        for (DBBooking booking : bookingsWithMissingNotes) {
            notesIdsSet.add(booking.customerNoteId);
        }

        return new ArrayList<>(notesIdsSet);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject root) throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        JSONArray notesArray = root.optJSONArray("data");
        // A data node that is not an array, or is absent, is passed to the superclass unchanged.
        if(notesArray == null){
            super.processJsonInBackgroundDbTransaction(root);
            return;
        }

        // Wraps the notes as {"inserted": [...], "updated": []} and puts that back under data
        // before the standard processing.
        JSONObject resultData = new JSONObject();
        resultData.put("inserted", notesArray);
        resultData.put("updated", new JSONArray());

        root.put("data", resultData);

        super.processJsonInBackgroundDbTransaction(root);
    }

    /**
     * Left empty, so these replies record no row version.
     */
    @Override
    protected void updateRowVersion(Long lastRowVesrion) {

    }
}
