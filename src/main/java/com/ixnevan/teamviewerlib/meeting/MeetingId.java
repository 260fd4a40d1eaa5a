/*
 * Identifies a meeting by an int, bases equality and hashing on that int alone, and formats it for
 * display.
 */
package com.ixnevan.teamviewerlib.meeting;

public class MeetingId
{
    private boolean newMeeting;
    private int id;

    @Override
    public boolean equals(Object object)
    {
        if(object == this)
            return true;
        if(!(object instanceof MeetingId))
            return false;
        MeetingId rhs = (MeetingId)object;
        // The newMeeting flag is ignored here, so two ids with the same number are equal even if
        // only one is flagged as new.
        return rhs.id == id;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public String toString()
    {
        if(newMeeting)
            return "SPECIAL_ID_NEW_MEETING";

        // Splits the number into decimal groups without zero padding: 12345678 gives M12-345-678
        // and 1002003 gives M1-2-3.
        int rest = id, millions = rest / 1000000;
        rest = rest % 1000000;
        int thousands = rest / 1000;
        rest = rest % 1000;
        return "M" + millions + "-" + thousands + "-" + rest;
    }
}
