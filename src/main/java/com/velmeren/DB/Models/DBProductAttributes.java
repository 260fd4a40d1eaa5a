/*
 * Maps a product attribute group and offers queries over it. Attribute rows pair with
 * DBProductAttributesMap rows through productAttributeId. The group query joins the two tables, so
 * it returns only attributes that have live option rows. Deleted rows are flagged by isDeleted
 * rather than removed, so the list queries filter on that flag.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBProductAttributes", id = "_id")
public class DBProductAttributes extends SyncableEntity {
    @Column
    public Integer companyId;
    @Column
    public Integer productId;
    @Column
    public String name;
    @Column
    public boolean allowMultiSelect;
    @Column
    public boolean isRequired;
    @Column
    public Integer displayOrder;
    @Column
    public Integer attributeType;          // Product Attribute Type: 0 - Simple, 1 - Matrix
    @Column
    public String matrixValueList;

    public static DBProductAttributes productAttributesWithId(Integer attributeId) {
        // Matches the synced id column, not the local _id key.
        return new Select().from(DBProductAttributes.class).where("id == ?", attributeId).executeSingle();
    }

    public static List<DBProductAttributes> getProductMatrix(Integer productId) {
        // Returns every non-deleted attribute of the product, simple and matrix alike.
        return new Select().from(DBProductAttributes.class).where("productId == ? AND isDeleted == 0", productId).execute();
    }

    public static List<DBProductAttributes> getAttributesGroupsForProduct(DBProductService product) {
        // The join yields one row per matching option, so groupBy collapses an attribute with
        // three options into one entry. Only simple attributes whose map rows point at this
        // product are kept, ordered by displayOrder and then id.
        return new Select().from(DBProductAttributes.class).join(DBProductAttributesMap.class)
                .on("DBProductAttributes.id == DBProductAttributesMap.productAttributeId")
                .where("DBProductAttributesMap.productId == ?", product.id).and("DBProductAttributes.attributeType == 0").and("DBProductAttributesMap.attributeType == 0")
                .and("DBProductAttributesMap.isDeleted == 0").and("DBProductAttributes.isDeleted == 0")
                .groupBy("DBProductAttributes.id").orderBy("DBProductAttributes.displayOrder, DBProductAttributes.id").execute();
    }

    /**
     * The copy keeps the same id, so equals treats it as equal to the original. Fields not
     * assigned here keep their defaults.
     */
    public DBProductAttributes copy() {
        DBProductAttributes newInstance = new DBProductAttributes();
        newInstance.id = this.id;
        newInstance.companyId = this.companyId;
        newInstance.productId = this.productId;
        newInstance.name = this.name;
        newInstance.allowMultiSelect = this.allowMultiSelect;
        newInstance.isRequired = this.isRequired;
        newInstance.displayOrder = this.displayOrder;
        return newInstance;
    }

    @Override
    public boolean equals(Object object) {
        // Two attributes are equal when their id values match, whatever their other fields hold.
        if (object instanceof DBProductAttributes) {
            return ((DBProductAttributes)object).id.equals(this.id);
        }
        return super.equals(object);
    }

    /**
     * Named forms of the numbers stored in attributeType.
     */
    public enum AttributeType {
        Simple(0),
        Matrix(1);

        int value;

        AttributeType(int value) {
            this.value = value;
        }
    }
}
