/*
 * Maps one synced payment method row: its numeric id, internal and visible names, a system
 * keyword, an active flag, a display order and a description, each stored as an ActiveAndroid
 * column.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPaymentMethod", id = "_id")
public class DBPaymentMethod extends SyncableEntity {
    @Column
    public Integer paymentMethodId;
    @Column
    public String name;
    @Column
    public String visibleName;
    @Column
    public String systemKeyword;
    @Column
    public boolean isActive;
    @Column
    public Integer displayOrder;
    @Column
    public String paymentDescription;

}
