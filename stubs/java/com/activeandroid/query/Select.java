// Replacement for the ActiveAndroid ORM, not served by the registry: starts a SELECT query.
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;

public final class Select {
    private final String[] mColumns;
    private boolean mDistinct;

    public Select() {
        mColumns = null;
    }

    public Select(String... columns) {
        mColumns = columns;
    }

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    /** The SELECT part; without columns, every column of the queried table (not of joined ones). */
    String toSql(String tableOrAlias) {
        // Without columns the library selects *, which takes in joined tables' columns too, but
        // this stub does not.
        String columns = mColumns == null || mColumns.length == 0 ? tableOrAlias + ".*" : TextUtils.join(", ", mColumns);
        return "SELECT " + (mDistinct ? "DISTINCT " : "") + columns + " ";
    }
}
