/*
 * Row model for a comment on a message, linked by messageId and messageMId, with the comment text,
 * its dates, the employee ids and a list index for ordering.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(id="_id", name="DBMessageComment")
public class DBMessageComment extends SyncableEntity {
    @Column
    public Integer commentId;
    @Column
    public long commentMId;

    @Column
    public Integer messageId;
    @Column
    public long messageMId;

    @Column
    public String comment;
    @Column
    public Date commentDate;
    @Column
    public Date createdDate;

    @Column
    public Integer employeeId;
    @Column
    public Integer employeeMId;

    @Column
    public Integer commentListIndex;
}
