/*
 * Copies an advertisement record's id, title, image URL and SKU into a serializable value object
 * for the customer display; the id is kept as a string and alone decides equality.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBAdvertisements;

import java.io.Serializable;

public class AdInfo implements Serializable {

    private String mAdId;
    private String mAdTitle;
    private String mAdUrl;
    private String mAdSku;

    public AdInfo(DBAdvertisements advertisement) {
        this.mAdId = advertisement.id.toString();
        this.mAdTitle = advertisement.title;
        this.mAdUrl = advertisement.adImageUrl;
        this.mAdSku = advertisement.sku;
    }

    public String getAdId() {
        return mAdId;
    }

    public String getAdTitle() {
        return mAdTitle;
    }

    public String getAdUrl() {
        return mAdUrl;
    }

    public String getAdSku() {
        return mAdSku;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof AdInfo) {
            AdInfo obj_ad = (AdInfo)obj;
            // Two AdInfo objects with the same id compare equal even if title, URL or SKU differ;
            // any other type, including null, gives false.
            return mAdId.equals(obj_ad.getAdId());
        }
        return false;
    }
}
