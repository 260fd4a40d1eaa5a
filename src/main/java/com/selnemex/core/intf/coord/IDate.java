package com.selnemex.core.intf.coord;

/**
 * To control the date of coordination.
 */
public interface IDate {

    /**
     * Set the time.
     * 
     * @param millis
     *            time in milliseconds
     */
    void setTime(long millis);
}
