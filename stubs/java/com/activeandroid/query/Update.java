// Replacement for the ActiveAndroid ORM, not served by the registry: an UPDATE query whose
// arguments are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Update {
    private final Class<? extends Model> mType;
    private String mSet;
    private String mWhere;
    private final List<Object> mArguments = new ArrayList<>();

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Update set(String set) {
        return set(set, new Object[0]);
    }

    public Update set(String set, Object... args) {
        mSet = set;
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public Update where(String where) {
        return where(where, new Object[0]);
    }

    public Update where(String where, Object... args) {
        mWhere = where;
        mArguments.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        Object[] args = new Object[mArguments.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = Model.toSqlValue(mArguments.get(i));
        }
        SQLiteUtils.execSql("UPDATE " + Cache.getTableInfo(mType).getTableName() + " SET " + mSet
                + (mWhere != null ? " WHERE " + mWhere : ""), args);
        com.activeandroid.Cache.removeEntities(mType);
    }
}
