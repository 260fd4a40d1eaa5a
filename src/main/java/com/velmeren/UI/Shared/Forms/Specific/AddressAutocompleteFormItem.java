/*
 * Adds a geocoder lookup to the text input. On focus loss, if the committed text is not empty and
 * differs from the text when focus came, it is looked up on a separate thread. The first match
 * becomes a Place, with country and state matched against the database models. That Place is
 * posted back to the main thread and reaches the autocomplete listener only if the text is still
 * unchanged. A second listener hears each change between editable and read-only, as seen on
 * redraw.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

/**
 * Street address input that, once a changed address is left, looks it up with the platform
 * geocoder and hands the found place (street, city, zip, country, state) to its listener.
 */
public class AddressAutocompleteFormItem extends TextInputFormItem {

    public static class Place {
        public String address;
        public String city;
        public String zip;
        public DBCountry country;
        public DBStateProvince state;
    }

    public interface EventListener {
        void onPlaceReceived(Place place);
    }

    public interface EditableStateChangeListener {
        void onEditableStateChanged(boolean isEditable);
    }

    /**
     * Off for a plain address field whose text is all that is wanted.
     */
    public boolean shouldRequestPlaceInfo = true;

    private EventListener mAddressAutocompleteListener;
    private EditableStateChangeListener mEditableStateChangeListener;
    /**
     * Null until the first report, so the first invalidateView with a listener set always reports.
     */
    private Boolean mLastEditableState;
    /**
     * The value when focus was last gained, compared on focus loss to tell whether the user
     * changed it.
     */
    private String mValueOnFocus;

    public AddressAutocompleteFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_address_autocomplete;
    }

    public void setAddressAutocompleteListener(EventListener listener) {
        mAddressAutocompleteListener = listener;
    }

    public void setEditableStateChangeListener(EditableStateChangeListener listener) {
        mEditableStateChangeListener = listener;
    }

    /**
     * Leaving the field looks up the typed address; values set by code are taken as they are.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        String lastValue = getValue();
        if (hasFocus) {
            mValueOnFocus = lastValue;
        }
        // On focus loss super commits the typed text, so getValue below returns the new text.
        super.onFocusChange(v, hasFocus);

        // Example: focus on "12 Main St" and leave with the same text, and there is no lookup;
        // leave with "14 Main St" and it is looked up; leave the field empty and there is no
        // lookup.
        if (!hasFocus && !TextUtils.isEmpty(getValue()) && !TextUtils.equals(mValueOnFocus, getValue())) {
            lookUpPlace(getValue());
        }
    }

    private void lookUpPlace(final String addressText) {
        // Nothing is done when place info is turned off, when no one listens, or when the platform
        // has no geocoder service.
        if (!shouldRequestPlaceInfo || mAddressAutocompleteListener == null || !Geocoder.isPresent()) {
            return;
        }

        final Geocoder geocoder = new Geocoder(getContext());
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // getFromLocationName blocks on the network, so it runs on its own thread, and the result
        // goes back through a handler on the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> addresses = null;
                try {
                    // At most one result is asked for.
                    addresses = geocoder.getFromLocationName(addressText, 1);
                } catch (Exception e) {
                    // Any failure, such as no network, is logged and ends as no result, so the
                    // listener hears nothing.
                    LogManager.log(e);
                }

                if (addresses == null || addresses.isEmpty()) {
                    return;
                }

                final Address address = addresses.get(0);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The text may have changed while the lookup ran; a stale place is dropped.
                        if (mAddressAutocompleteListener != null && TextUtils.equals(addressText, getValue())) {
                            mAddressAutocompleteListener.onPlaceReceived(placeFromAddress(address));
                        }
                    }
                });
            }
        }).start();
    }

    private static Place placeFromAddress(Address address) {
        Place place = new Place();
        String street = address.getThoroughfare();
        // Example: house number "12" and street "Main St" give "12 Main St". If either part is
        // empty, the street is used whenever it is not null; otherwise the first address line is
        // used.
        place.address = TextUtils.isEmpty(address.getSubThoroughfare()) || TextUtils.isEmpty(street)
                ? (street != null ? street : address.getAddressLine(0))
                : address.getSubThoroughfare() + " " + street;
        place.city = address.getLocality();
        place.zip = address.getPostalCode();
        // Looked up from the two-letter country code that Address gives.
        place.country = DBCountry.getCountryWithTwoLetterCode(address.getCountryCode());

        String stateName = address.getAdminArea();
        // The admin area is compared with each of the country's states by name or abbreviation,
        // ignoring case. The first match wins, and state stays null when nothing matches or the
        // area is null.
        for (DBStateProvince state : DBStateProvince.getStatesWithCountry(place.country)) {
            if (stateName != null && (stateName.equalsIgnoreCase(state.name) || stateName.equalsIgnoreCase(state.abbreviation))) {
                place.state = state;
                break;
            }
        }

        return place;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        boolean editable = isInEditableState();
        // Reports only when the editable state changes, and the last state is stored only while a
        // listener is set.
        if (mEditableStateChangeListener != null && !Boolean.valueOf(editable).equals(mLastEditableState)) {
            mLastEditableState = editable;
            mEditableStateChangeListener.onEditableStateChanged(editable);
        }
    }
}
