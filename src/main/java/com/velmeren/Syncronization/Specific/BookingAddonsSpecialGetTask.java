/*
 * Fetches the add-ons of the given bookings from bookings/specificAddons, sending the booking ids
 * as a bare JSON array in the request body.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBBookingAddon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class BookingAddonsSpecialGetTask extends SpecialGetTask {

    private final List<Integer> mEntityIdsList;

    public BookingAddonsSpecialGetTask(List<Integer> entityIdsList) {
        super(1, "bookings/specificAddons", new HashMap<>(), DBBookingAddon.class);

        mEntityIdsList = entityIdsList;
    }

    @Override
    protected String getRequestBody() {
        // Arrays.toString turns ids 3 and 8 into "[3, 8]", which is valid JSON array text. The
        // anonymous JSONObject only overrides toString, so the body is that array and not an
        // object. The id list must not be null.
        final String params = Arrays.toString(mEntityIdsList.toArray());

        JSONObject json = new JSONObject() {
            @Override
            public String toString() {
                return params;
            }
        };

        return json.toString();
    }
}
