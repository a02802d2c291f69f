// Stand-in for LiteOrm's QueryBuilder: a where clause with "?" placeholders and its values, for one model class.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QueryBuilder<T> {
    private final Class<T> clazz;
    private String where;
    private final List<Object> whereArgs = new ArrayList<>();

    public QueryBuilder(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> QueryBuilder<T> create(Class<T> clazz) {
        return new QueryBuilder<>(clazz);
    }

    public QueryBuilder<T> where(String where, Object... args) {
        this.where = where;
        whereArgs.clear();
        if (args != null) {
            whereArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    public QueryBuilder<T> whereAnd(String where, Object... args) {
        this.where = this.where == null ? where : this.where + " AND " + where;
        if (args != null) {
            whereArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    public Class<T> getQueryClass() {
        return clazz;
    }

    public String getWhere() {
        return where;
    }

    public String[] getWhereArgs() {
        String[] args = new String[whereArgs.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(whereArgs.get(i));
        }
        return args;
    }
}
