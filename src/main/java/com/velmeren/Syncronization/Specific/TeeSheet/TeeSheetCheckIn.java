/*
 * Holds one tee-sheet check-in as read from JSON. Each field carries @Expose and a @SerializedName
 * that gives its snake_case key, so each field still maps to its key when Gson is set to handle
 * only exposed fields.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

public class TeeSheetCheckIn {
    public static final String DEFAULT_GREEN_FEE_SKU = "green_fee";
    public static final String DEFAULT_CART_FEE_SKU = "cart_fee";

    public static final String DEFAULT_GREEN_FEE_BUNDLE_SKU = "green_bundle";
    public static final String DEFAULT_CART_FEE_BUNDLE_SKU = "cart_bundle";

    /**
     * id and checkinId are filled from two different keys, pos_checkin_id and checkin_id.
     */
    @Expose
    @SerializedName("pos_checkin_id")
    public int id;

    @Expose
    @SerializedName("checkin_id")
    public int checkinId;

    @Expose
    @SerializedName("tee_time")
    public Date teeTime;

    @Expose
    @SerializedName("starting_tee")
    public String startingTee;

    @Expose
    @SerializedName("course_name")
    public String courseName;

    @Expose
    @SerializedName("course_id")
    public int courseId;

    /**
     * Starts as an empty list, so a newly built instance never holds null here.
     */
    @Expose
    @SerializedName("customers")
    public ArrayList<TeeSheetCustomer> customers = new ArrayList<>();

    @Expose
    @SerializedName("total_green_fee")
    public double totalGreenFee;

    @Expose
    @SerializedName("total_cart_fee")
    public double totalCartFee;

    @Expose
    @SerializedName("currency")
    public String currency;
}
