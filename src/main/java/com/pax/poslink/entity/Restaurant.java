/*
 * Holds table, guest and ticket numbers as strings under the TABLE, GUEST and TICKET keys, all
 * initially empty.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class Restaurant {

    @ExtDataName("TABLE")
    public String TableNumber;

    @ExtDataName("GUEST")
    public String GuestNumber;

    @ExtDataName("TICKET")
    public String TicketNumber;

    public Restaurant(){
        TableNumber = "";
        GuestNumber = "";
        TicketNumber = "";
    }

}
