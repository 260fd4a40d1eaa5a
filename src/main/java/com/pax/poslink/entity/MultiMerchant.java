/*
 * Holds a merchant ID and name under the MM_ID and MM_NAME keys, both empty by default.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class MultiMerchant {

    @ExtDataName("MM_ID")
    public String Id;

    @ExtDataName("MM_NAME")
    public String Name;

    public MultiMerchant(){
        Id = "";
        Name = "";
    }
}
