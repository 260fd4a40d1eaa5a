/*
 * Links local entities to their ids in external systems, tagged with an entity type code and a
 * connection type code. A local row is identified either by its server id in entityId or by its
 * mobile id in entityMobileId, and the queries match on one of these. Mappings for a customer or
 * an order can be read and added to a map representation under the key "externalMappings".
 * saveMappingsFromJson reads back the same key from JSON. The class can also find a customer from
 * an external id and turn a delivery provider into a connection type code.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Model representing mappings between local entities and their IDs in external systems.
 */
@Table(name = "DBExternalMapping", id = "_id")
public class DBExternalMapping extends SyncableEntity {
    // Entity types
    static public final int ENTITY_TYPE_UNKNOWN                 = 0;
    /**
     * These codes are stored in entityType. getEntityType derives only the customers (5) and
     * orders (14) codes from an entity instance.
     */
    static public final int ENTITY_TYPE_STORE                   = 1;
    static public final int ENTITY_TYPE_EMPLOYEES               = 2;
    static public final int ENTITY_TYPE_EMPLOYEESCHEDULES       = 3;
    static public final int ENTITY_TYPE_EMPLOYEESERVICES        = 4;
    static public final int ENTITY_TYPE_CUSTOMERS               = 5;
    static public final int ENTITY_TYPE_CUSTOMERNOTES           = 6;
    static public final int ENTITY_TYPE_LOOKBOOK                = 7;
    static public final int ENTITY_TYPE_LOYALTYPROGRAM          = 8;
    static public final int ENTITY_TYPE_PRODUCTSSERVICES        = 9;
    static public final int ENTITY_TYPE_CATEGORY                = 10;
    static public final int ENTITY_TYPE_VENDOR                  = 11;
    static public final int ENTITY_TYPE_PRODUCTATTRIBUTES       = 12;
    static public final int ENTITY_TYPE_RECONCILE               = 13;
    static public final int ENTITY_TYPE_ORDERS                  = 14;
    static public final int ENTITY_TYPE_DISCOUNTS               = 15;
    static public final int ENTITY_TYPE_TAX                     = 16;
    static public final int ENTITY_TYPE_TAXCATEGORY             = 17;
    static public final int ENTITY_TYPE_BOOKINGS                = 18;
    static public final int ENTITY_TYPE_BOOKINGGROUP            = 19;
    static public final int ENTITY_TYPE_BOOKINGRETENTIONTYPE    = 20;
    static public final int ENTITY_TYPE_BOOKINGRESOURCE         = 21;
    static public final int ENTITY_TYPE_SUPPORTTASK             = 22;
    static public final int ENTITY_TYPE_BILLING                 = 23;
    static public final int ENTITY_TYPE_SUBSCRIPTION            = 24;
    static public final int ENTITY_TYPE_CREDITCARD              = 25;
    static public final int ENTITY_TYPE_TERRITORY               = 26;
    static public final int ENTITY_TYPE_COMBINATION             = 27;
    static public final int ENTITY_TYPE_GIFTCARD                = 28;
    static public final int ENTITY_TYPE_MASSCREDIT              = 29;
    static public final int ENTITY_TYPE_RESTOITEM               = 30;
    static public final int ENTITY_TYPE_MODIFIERSET             = 31;
    static public final int ENTITY_TYPE_MENU                    = 32;
    static public final int ENTITY_TYPE_INGREDIENTS             = 33;
    static public final int ENTITY_TYPE_CUSTOMERSMERGE          = 34;
    static public final int ENTITY_TYPE_REPORT                  = 35;
    static public final int ENTITY_TYPE_BRAND                   = 36;

    // Connection types
    static public final int CONNECTION_TYPE_NOP_COMMERCE        = 1;
    /**
     * These codes are stored in connectionType. getConnectionType returns only the Lineten,
     * Postmates and Deliverect codes.
     */
    static public final int CONNECTION_TYPE_EZTEE_PRO           = 2;
    static public final int CONNECTION_TYPE_LINETEN             = 3;
    static public final int CONNECTION_TYPE_POSTMATES           = 4;
    static public final int CONNECTION_TYPE_DELIVERECT          = 5;
    static public final int CONNECTION_TYPE_ASTRO               = 6;
    static public final int CONNECTION_TYPE_SQUARE              = 7;
    static public final int CONNECTION_TYPE_SUMUP               = 8;

    //region Properties

    @Column(index = true)
    public Long entityMobileId;

    /**
     * Server-side id of the local entity. The customer lookup matches a mapping on this column or
     * on entityMobileId.
     */
    @Column(index = true)
    public Integer entityId;

    @Column
    public Integer companyId;

    /**
     * Stores the ID of the entity in external/remote system
     */
    @Column(index = true)
    public String externalId;

    @Column
    public Integer connectionType;

    @Column
    public Integer entityType;

    //endregion

    //region Constructors

    public DBExternalMapping() {
        // Only this constructor fills companyId from the current session. The four-argument
        // constructor leaves it null.
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * The int type arguments are boxed into the Integer columns, so mappings built here never have
     * a null type.
     */
    public DBExternalMapping(Long entityMobileId, String externalId, int entityType, int connectionType) {
        this.entityMobileId = entityMobileId;
        this.externalId = externalId;
        this.connectionType = connectionType;
        this.entityType = entityType;
    }

    //endregion

    //region Queries

    public static DBCustomer customerByExternalId(String externalId, int connectionType) {
        // A customer matches when either its server id or its mobile id equals the mapping's id
        // column. The mapping must also have the given external id and connection type and the
        // customers entity type. Returns null when nothing matches.
        return new Select()
            .from(DBCustomer.class).as("c")
            .join(DBExternalMapping.class).as("e")
            .on("c.id = e.entityId or c.mobileId = e.entityMobileId")
            .where("e.externalId = ?", externalId)
            .and("e.connectionType = ?", connectionType)
            .and("e.entityType = ?", ENTITY_TYPE_CUSTOMERS)
            .executeSingle();
    }

    /**
     * Any other entity type, including null, returns null. getMappingsForEntity turns that into an
     * empty list without querying.
     */
    private static Integer getEntityType(SyncableEntity entity) {
        if (entity instanceof DBCustomer) {
            return ENTITY_TYPE_CUSTOMERS;
        } else if (entity instanceof DBOrder) {
            return ENTITY_TYPE_ORDERS;
        }
        else return null;
    }

    public static List<DBExternalMapping> getMappingsForEntity(SyncableEntity entity) {
        Integer entityType = getEntityType(entity);
        if (entityType == null) {
            return new ArrayList<>();
        }

        // The query filters on the entity type and on exactly one id column, chosen below.
        From query = new Select()
                .from(DBExternalMapping.class)
                .and("entityType = ?", entityType);

        // When isValidEntityId accepts the server id, the match is on entityId. Otherwise it is on
        // entityMobileId.
        if (isValidEntityId(entity.id))
            query.where("entityId = ?", entity.id);
        else
            query.where("entityMobileId = ?", entity.mobileId);
        return query.execute();
    }

    public static void appendMappingsToMapRepresentation(Map<String, Object> rep, SyncableEntity entity) {
        List<DBExternalMapping> mappings = getMappingsForEntity(entity);
        // When there are no mappings the key is left out entirely rather than set to an empty
        // list.
        if (mappings.isEmpty()) {
            return;
        }

        List<Object> mapRepresentation = new ArrayList<>();
        for (DBExternalMapping mapping : mappings) {
            mapRepresentation.add(mapping.toMapRepresentation());
        }

        // Each entry is the mapping's own toMapRepresentation. This is the key that
        // saveMappingsFromJson reads.
        rep.put("externalMappings", mapRepresentation);
    }

    //endregion

    public static void saveMappingsFromJson(JSONObject jsonObject) throws ParseException {
        // optJSONArray gives null when the key is missing or is not an array, and then nothing is
        // saved and no error is raised.
        JSONArray jsonArray = jsonObject.optJSONArray("externalMappings");
        if (jsonArray != null) {
            try {
                DBExternalMapping.replaceFromArray(DBExternalMapping.class, jsonArray);
            } catch (Exception e) {
                // Any failure from replaceFromArray is rethrown as a ParseException that keeps the
                // original message, with error offset 0.
                throw new ParseException(String.format("Failed to save the external mapping: %s", e.getMessage()), 0);
            }
        }
    }

    public static Integer getConnectionType(Shipping.DeliveryProvider provider){
        // Uber maps to the Postmates code. Any provider not listed returns null, and a null
        // provider throws NullPointerException at the switch.
        switch (provider){
            case Lineten:
                return DBExternalMapping.CONNECTION_TYPE_LINETEN;
            case Uber:
                return DBExternalMapping.CONNECTION_TYPE_POSTMATES;
            case Deliverect:
                return DBExternalMapping.CONNECTION_TYPE_DELIVERECT;
        }
        return  null;
    }
}
