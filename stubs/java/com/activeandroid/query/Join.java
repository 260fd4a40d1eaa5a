// Replacement for the ActiveAndroid ORM, not served by the registry: a JOIN of a query.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public final class Join {
    private final From mFrom;
    private final String mKind;
    private final Class<? extends Model> mType;
    private String mAlias;

    Join(From from, String kind, Class<? extends Model> type) {
        mFrom = from;
        mKind = kind;
        mType = type;
    }

    public Join as(String alias) {
        mAlias = alias;
        return this;
    }

    public From on(String on) {
        return on(on, new Object[0]);
    }

    public From on(String on, Object... args) {
        String sql = mKind + "JOIN " + Cache.getTableInfo(mType).getTableName() + (mAlias != null ? " AS " + mAlias : "") + " ON " + on + " ";
        return mFrom.addJoin(sql, args);
    }
}
