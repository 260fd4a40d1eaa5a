/*
 * Holds card BIN and program-type strings, each tagged with an ExtDataName key and set empty in
 * the constructor.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.model.ExtDataName;

public class CardInfo {

    @ExtDataName("CARDBIN")
    public String CardBin;

    @ExtDataName("NEWCARDBIN")
    public String NewCardBin;

    @ExtDataName("PROGRAMTYPE")
    public String ProgramType;

    @ExtDataName("HOSTPROGRAMTYPE")
    public String HostProgramType;

    /**
     * Empty, not null, defaults.
     */
    public CardInfo(){
        CardBin = "";
        NewCardBin = "";
        ProgramType = "";
        HostProgramType = "";
    }

}
