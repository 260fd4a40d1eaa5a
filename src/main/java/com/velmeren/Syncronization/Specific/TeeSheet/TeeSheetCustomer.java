/*
 * Represents one player on a tee-sheet check-in, mapped from JSON by Gson key names. The fee and
 * override fields are boxed Double, so an absent value stays null instead of becoming 0. Equality
 * uses the player name built by getPlayerName together with customerId, and guest status is read
 * from that same name.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TeeSheetCustomer implements Cloneable {
    @Expose
    @SerializedName("type")
    public String type;

    @Expose
    @SerializedName("customer_id")
    public int customerId;

    @Expose
    @SerializedName("tee_time_id")
    public int teeTimeId;

    @Expose
    @SerializedName("first_name")
    public String firstName;

    @Expose
    @SerializedName("last_name")
    public String lastName;

    @Expose
    @SerializedName("email")
    public String email;

    @Expose
    @SerializedName("phone")
    public String phone;

    @Expose
    @SerializedName("green_fee")
    public Double greenFee;

    @Expose
    @SerializedName("cart_fee")
    public Double cartFee;

    @Expose
    @SerializedName("tee_time")
    public String teeTime;

    @Expose
    @SerializedName("address")
    public String address;

    @Expose
    @SerializedName("address2")
    public String address2;

    @Expose
    @SerializedName("address3")
    public String address3;

    @Expose
    @SerializedName("city")
    public String city;

    @Expose
    @SerializedName("region")
    public String region;

    @Expose
    @SerializedName("country")
    public String country;

    @Expose
    @SerializedName("postal_code")
    public String postalCode;

    @Expose
    @SerializedName("green_sku")
    public String greenSku;

    @Expose
    @SerializedName("cart_sku")
    public String cartSku;

    @Expose
    @SerializedName("override_cart_fee")
    public Double overrideCartFee;

    @Expose
    @SerializedName("override_green_fee")
    public Double overrideGreenFee;

    /**
     * Object.clone makes a shallow copy of the fields; because the class implements Cloneable, the
     * catch branch is not reached in practice.
     */
    @Override
    public TeeSheetCustomer clone() {
        try {
            return (TeeSheetCustomer)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Hashes only the player name, which stays consistent with equals because equal customers
     * share a name; changing the public name fields while the object sits in a hash-based
     * collection changes its hash.
     */
    @Override
    public int hashCode() {
        return getPlayerName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Object.equals succeeds only for the very same instance.
        if (super.equals(o)) {
            return true;
        }

        if (!(o instanceof TeeSheetCustomer)) {
            return false;
        }

        TeeSheetCustomer customer = (TeeSheetCustomer)(o);

        // Two customers with the same trimmed name but different customerId values are unequal.
        return getPlayerName().equals(customer.getPlayerName()) && customerId == customer.customerId;
    }

    /**
     * A null or empty part becomes "", and trim removes the joining space: first name "Ann" with a
     * null last name gives "Ann", and two empty parts give "".
     */
    public String getPlayerName() {
        String first = TextUtils.isEmpty(firstName) ? "" : firstName;
        String last = TextUtils.isEmpty(lastName) ? "" : lastName;

        return String.format("%s %s", first, last).trim();
    }

    /**
     * Tests the full name for the substring "guest" without regard to case, so "Guest 2" and
     * "Smith guest" both count.
     */
    public boolean isGuest() {
        return getPlayerName().toLowerCase().contains("guest");
    }
}
