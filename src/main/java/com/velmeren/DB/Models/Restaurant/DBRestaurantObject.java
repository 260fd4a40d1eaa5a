/*
 * Persists one element of a restaurant floor plan, such as a table, wall or area, with its size
 * and position stored as fractions of the room's size, the order seated at it and a numeric
 * status. Links to the order and to the section are kept as both a server id and a mobile id, and
 * lookups try the server id first and fall back to the mobile id. Shape, type and status are
 * stored as ints and mapped through the nested enums, whose lookups return a default for unknown
 * ids. getDrawable combines type, status and shape to build the element's background.
 */
package com.velmeren.DB.Models.Restaurant;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

import androidx.core.util.Pair;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

@Table(name = "DBRestaurantObject", id = "_id")
public class DBRestaurantObject extends SyncableEntity {
    @Column public String name;
    @Column public int capacity;
    @Column public Integer orderId;
    @Column public Long orderMobileId;
    @Column public Integer sectionId;
    @Column public Long sectionMobileId;
    @Column public String texture;
    @Column public Float height;
    @Column public Float width;
    @Column public Float coordinateX = 0.0f;  // Absolute position divided by room width
    @Column public Float coordinateY = 0.0f;  // Absolute position divided by room height
    @Column public Float rotation = 0.0f;
    @Column public int tableType;
    @Column public int shape;
    @Column public Integer companyId;
    @Column public int status;

    /**
     * Any stored value that matches no Status id, for example 3, comes back as Available.
     */
    public Status getStatus() {
        return Status.fromId(this.status);
    }

    public void setStatus(Status status) {
        this.status = status.id;
    }

    public static final int CORNER_RADIUS = 5;
    public static final int STROKE_WIDTH = 1;

    /**
     * Cached order, filled by setOrder or reloadOrder; getOrder returns it without querying
     * whenever it is non-null.
     */
    private DBOrder mOrder;

    /**
     * A database lookup here is not stored in mOrder, so repeated calls query again until
     * reloadOrder or setOrder fills the cache.
     */
    public DBOrder getOrder() {
        if (mOrder != null) {
            return mOrder;
        }

        // The server id wins: a row with both ids set is looked up by orderId only, and
        // orderMobileId is used only while orderId is null.
        if (orderId != null) {
            return DBOrder.findById(DBOrder.class, this.orderId);
        } else if (orderMobileId != null) {
            return DBOrder.findByMobileId(DBOrder.class, orderMobileId);
        }

        return null;
    }

    /**
     * Copies both ids from the order and writes this element's name into the order as its
     * reference; passing null clears both ids but leaves the previously linked order unchanged.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        if (order == null) {
            orderId = null;
            orderMobileId = null;
        } else {
            orderId = order.id;
            orderMobileId = order.mobileId;

            order.setOrderReference(this.name);
        }
    }

    /**
     * The cache is cleared first; otherwise getOrder would return the stale cached order instead
     * of querying.
     */
    public void reloadOrder() {
        mOrder = null;
        mOrder = getOrder();
    }

    public Shape getShape() {
        return Shape.shapeWithId(shape);
    }

    public Type getType() {
        return Type.typeWithId(tableType);
    }

    /**
     * Stored values are fractions of the room size, so with roomWidth 800 a coordinateX of 0.25
     * gives 200, and setRelativeX(200, 800) stores 0.25 again; width and height start null and
     * must be set before their getters unbox them.
     */
    public float getAbsoluteX(float roomWidth) { return coordinateX * roomWidth; }
    public void setRelativeX(float absoluteX, float roomWidth) { coordinateX = absoluteX / roomWidth; }
    public float getAbsoluteY(float roomHeight) { return coordinateY * roomHeight; }
    public void setRelativeY(float absoluteY, float roomHeight) { coordinateY = absoluteY / roomHeight; }
    public float getAbsoluteWidth(float roomWidth) { return width * roomWidth; }
    public void setRelativeWidth(float absoluteWidth, float roomWidth) { width = absoluteWidth / roomWidth; }
    public float getAbsoluteHeight(float roomHeight) { return height * roomHeight; }
    public void setRelativeHeight(float absoluteHeight, float roomHeight) { height = absoluteHeight / roomHeight; }

    /**
     * Defaults to a rectangular wall.
     */
    public DBRestaurantObject() {
        this(Type.Wall, Shape.Rectangle);
    }

    public DBRestaurantObject(Type type, Shape shape) {
        this.tableType = type.getId();
        this.shape = shape.id;
    }

    public void setSection(DBRestaurantSection section) {
        this.sectionId = section.id;
        this.sectionMobileId = section.mobileId;
    }

    /**
     * Also resets the status to Available, which setOrder(null) alone does not do.
     */
    public void clearOrder() {
        setOrder(null);
        setStatus(Status.Available);
    }

    /**
     * Matches orderId when the order has a server id, otherwise orderMobileId; executeSingle
     * returns one row even if several match, and null comes back when the order has neither id.
     */
    public static DBRestaurantObject findWithOrder(DBOrder order) {
        From query = new Select().from(DBRestaurantObject.class);
        if (order.id != null) {
            return query.where("orderId = ?", order.id).executeSingle();
        }

        if (order.mobileId != null) {
            return query.where("orderMobileId = ?", order.mobileId).executeSingle();
        }

        return null;
    }

    /**
     * Same id preference as findWithOrder, but returns null rather than an empty list when the
     * order has neither id.
     */
    public static List<DBRestaurantObject> findAllWithOrder(DBOrder order) {
        From query = new Select().from(DBRestaurantObject.class);
        if (order.id != null) {
            return query.where("orderId = ?", order.id).execute();
        }

        if (order.mobileId != null) {
            return query.where("orderMobileId = ?", order.mobileId).execute();
        }

        return null;
    }

    /**
     * Areas always fill with the area colour whatever their status, while the stroke colour always
     * follows the status; with density 2.0 the stroke is 2 px and a rectangle's corner radius is
     * 10 px, and ovals get no radius.
     */
    public GradientDrawable getDrawable(Context context) {
        Resources resources = context.getResources();
        float displayDensity = resources.getDisplayMetrics().density;

        GradientDrawable drawable = new GradientDrawable();
        int color = getType() == Type.Area ? R.color.restaurant_area : getStatus().color;
        drawable.setShape(getShape().shapeResource);
        drawable.setColor(resources.getColor(color));
        drawable.setStroke((int)(STROKE_WIDTH * displayDensity), resources.getColor(getStatus().strokeColor));

        if (getShape() == Shape.Rectangle) {
            drawable.setCornerRadius(CORNER_RADIUS * displayDensity);
        }

        return drawable;
    }

    public static List<DBRestaurantObject> findAllInSection(DBRestaurantSection section) {
        // The inherited getRelationClause builds the section filter from the two id pairs.
        From query = getRelationClause(DBRestaurantObject.class, new Pair<>("sectionId", section.id), new Pair<>("sectionMobileId", section.mobileId));

        // A null clause means there is nothing to filter on, so an empty list is returned rather
        // than querying.
        if (query == null) {
            return new ArrayList<>();
        }

        query.and("isDeleted = 0");

        return query.execute();
    }

    /**
     * Pairs the stored id with the GradientDrawable shape constant used by getDrawable;
     * shapeWithId returns Rectangle for an unknown id.
     */
    public enum Shape {
        Rectangle(0, GradientDrawable.RECTANGLE),
        Oval(1, GradientDrawable.OVAL);

        public final int id;
        public final int shapeResource;

        Shape(int Id, int shapeResource) {
            this.shapeResource = shapeResource;
            this.id = Id;
        }

        public static Shape shapeWithId(int id) {
            Shape shape = Rectangle;
            for (Shape type : Shape.values()) {
                if (type.id == id) {
                    shape = type;
                    break;
                }
            }
            return shape;
        }
    }

    /**
     * Ids skip 2 and 3; typeWithId returns Table for an unknown id, unlike the no-argument
     * constructor, which starts with Wall.
     */
    public enum Type {
        Table(0, true),
        Wall(1, false),
        Flower(4, false),
        Area(5, true),
        Text(6, true);

        private final int id;
        private final boolean editable;

        Type(int Id, boolean editable) {
            this.id = Id;
            this.editable = editable;
        }

        public static Type typeWithId(int id) {
            Type type = Table;
            for (Type value : Type.values()) {
                if (value.getId() == id) {
                    type = value;
                    break;
                }
            }
            return type;
        }

        public boolean isEditable() {
            return this.editable;
        }

        public int getId() {
            return this.id;
        }
    }

    /**
     * Ids are 0, 1, 2 and 5; color and strokeColor are resource ids that getDrawable resolves
     * through Resources.
     */
    public enum Status {
        Available(0, R.color.restaurant_table_status_available, R.color.restaurant_table_stroke_status_available),
        Occupied(1, R.color.restaurant_table_status_occupied, R.color.restaurant_table_stroke_status_occupied),
        BillPrinted(2, R.color.restaurant_table_status_bill_printed, R.color.restaurant_table_stroke_status_bill_printed),
        Reserved(5, R.color.restaurant_table_status_reserved,    R.color.restaurant_table_stroke_status_reserved);

        public final int id;
        public final int color;
        public final int strokeColor;

        Status(int id, int color, int strokeColor) {
            this.id = id;
            this.color = color;
            this.strokeColor = strokeColor;
        }

        public static Status fromId(int statusId) {
            for (Status status : Status.values()) {
                if (status.id == statusId) {
                    return status;
                }
            }
            return Available;
        }
    }
}
