// Replacement for the ActiveAndroid ORM, not served by the registry: the FROM part of a SELECT or
// DELETE query with its joins, conditions and order; the where arguments are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class From {
    private final Class<? extends Model> mType;
    private final Select mSelect;
    private String mAlias;
    private final StringBuilder mJoins = new StringBuilder();
    private final List<Object> mJoinArguments = new ArrayList<>();
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mWhereArguments = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;
    private String mLimit;
    private String mOffset;

    From(Class<? extends Model> type, Select select) {
        mType = type;
        mSelect = select;
    }

    public From as(String alias) {
        mAlias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return new Join(this, "", table);
    }

    public Join leftJoin(Class<? extends Model> table) {
        return new Join(this, "LEFT ", table);
    }

    public Join innerJoin(Class<? extends Model> table) {
        return new Join(this, "INNER ", table);
    }

    From addJoin(String sql, Object[] args) {
        mJoins.append(sql);
        mJoinArguments.addAll(Arrays.asList(args));
        return this;
    }

    public From where(String clause) {
        return where(clause, new Object[0]);
    }

    public From where(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From and(String clause) {
        return and(clause, new Object[0]);
    }

    public From and(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From or(String clause) {
        return or(clause, new Object[0]);
    }

    public From or(String clause, Object... args) {
        return append(" OR ", clause, args);
    }

    private From append(String operator, String clause, Object[] args) {
        if (mWhere.length() > 0) {
            mWhere.append(operator);
        }
        // Appended as written, as the library does: callers may end a condition with its order.
        mWhere.append(clause);
        if (args != null) {
            mWhereArguments.addAll(Arrays.asList(args));
        }
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From limit(String limit) {
        mLimit = limit;
        return this;
    }

    public From offset(int offset) {
        return offset(String.valueOf(offset));
    }

    public From offset(String offset) {
        mOffset = offset;
        return this;
    }

    private String tableName() {
        return com.activeandroid.Cache.getTableInfo(mType).getTableName();
    }

    private String fromPart() {
        return "FROM " + tableName() + (mAlias != null ? " AS " + mAlias + " " : " ") + mJoins
                + (mWhere.length() > 0 ? "WHERE " + mWhere + " " : "");
    }

    private String toSql(String limit) {
        if (mSelect == null) {
            return "DELETE " + fromPart();
        }
        return mSelect.toSql(mAlias != null ? mAlias : tableName()) + fromPart()
                + (mGroupBy != null ? "GROUP BY " + mGroupBy + " " : "")
                + (mOrderBy != null ? "ORDER BY " + mOrderBy + " " : "")
                + (limit != null ? "LIMIT " + limit + " " : "")
                + (mOffset != null ? "OFFSET " + mOffset + " " : "");
    }

    public String toSql() {
        return toSql(mLimit);
    }

    private Object[] arguments() {
        List<Object> args = new ArrayList<>(mJoinArguments);
        args.addAll(mWhereArguments);
        Object[] result = new Object[args.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Model.toSqlValue(args.get(i));
        }
        return result;
    }

    public String[] getArguments() {
        Object[] args = arguments();
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = args[i] == null ? null : args[i].toString();
        }
        return result;
    }

    /** Rows of a SELECT as models; a DELETE runs and returns an empty list. */
    public <T extends Model> List<T> execute() {
        if (mSelect == null) {
            SQLiteUtils.execSql(toSql(), arguments());
            com.activeandroid.Cache.removeEntities(mType);
            // A DELETE returns an empty list in this stub, while the library's execute returns
            // null.
            return new ArrayList<>();
        }
        return SQLiteUtils.processCursor(mType, query(toSql()));
    }

    public <T extends Model> T executeSingle() {
        List<T> list = SQLiteUtils.processCursor(mType, query(toSql("1")));
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean exists() {
        return SQLiteUtils.longForCursor(query("SELECT EXISTS(" + toSql() + ")")) != 0;
    }

    public int count() {
        return (int) SQLiteUtils.longForCursor(query("SELECT COUNT(*) FROM (" + toSql() + ")"));
    }

    private Cursor query(String sql) {
        final Object[] args = arguments();
        return ActiveAndroid.getDatabase().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                SQLiteUtils.bind(query, args);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }
}
