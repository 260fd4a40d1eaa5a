/*
 * Holds a department or break type that time-clock records reference through timeClockTypeId. type
 * is 1 for a department and 2 for a break. duration is the break length in minutes, which
 * DBTimeClock.isEndedNow adds to the clock-in time.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Table(name = "DBTimeClockDepartment", id = "_id")
public class DBTimeClockDepartment extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer duration; // in minutes

    @Column
    public Integer type;
    public static final int TYPE_TIME_CLOCK_DEPARTMENT = 1;
    public static final int TYPE_TIME_CLOCK_BREAK = 2;

    /**
     * Has no members and is retained only in source, so it carries nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {}

    @Override
    public String toString() {
        return this.name;
    }
}
