/*
 * Row model for a named message template, holding its content text and a displayOrder value for
 * sorting.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id="_id", name="DBMessageTemplates")
public class DBMessageTemplates extends SyncableEntity {
    @Column
    public String templateName;
    @Column
    public String content;
    @Column
    public Integer displayOrder;
}
