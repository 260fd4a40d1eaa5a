/*
 * Groups tee-sheet customers under one product service at one price; add appends in call order and
 * keeps duplicates.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.DB.Models.DBProductService;

import java.util.ArrayList;
import java.util.List;

public class TeeSheetGroupItem {
    public DBProductService service;
    public double price;
    public List<TeeSheetCustomer> customers = new ArrayList<>();

    public TeeSheetGroupItem(DBProductService service, double price) {
        this.service = service;
        this.price = price;
    }

    public void add(TeeSheetCustomer customer) {
        customers.add(customer);
    }
}
