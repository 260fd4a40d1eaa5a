/*
 * Abstract contract that search result entries implement, giving display data, price, menu and
 * product identifiers; the boxed Integer and Double returns can be null.
 */
package com.velmeren.DB;

import com.velmeren.DB.Models.Menu.DBMenu;

public abstract class SearchResultItem {
    public abstract String getCategoryName();

    public abstract String getImageUrl();

    public abstract Integer getId();

    public abstract String getName();

    public abstract Double getPrice();

    public abstract String getSku();

    public abstract DBMenu getMenu();

    public abstract String getCombinationName();

    public abstract Integer getProductId();

    public abstract String getProductCode();
}
