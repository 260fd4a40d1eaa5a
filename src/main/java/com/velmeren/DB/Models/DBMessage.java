/*
 * Row model for a message, holding an Integer messageId and a long messageMId for the message and
 * for its employee, plus the list index and content offset used to place it.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(id="_id", name="DBMessage")
public class DBMessage extends SyncableEntity {
    @Column
    public Integer messageId;
    @Column
    public long messageMId;

    @Column
    public String message;
    @Column
    public Date createdDate;

    @Column
    public Integer employeeId;
    @Column
    public long employeeMId;

    @Column
    public Integer messageListIndex;
    @Column
    public double messageContentOffset;
}
