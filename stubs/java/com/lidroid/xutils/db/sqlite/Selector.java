// Stand-in replacement for xUtils 2's Selector, written for this project.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy = "";

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    /** See WhereBuilder.b for the operators. */
    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b(column, op, value);
        return this;
    }

    /**
     * A second call replaces the order here, while xUtils adds it as a further sort key.
     */
    public Selector orderBy(String column, boolean desc) {
        orderBy = " ORDER BY \"" + column + "\"" + (desc ? " DESC" : "");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The " WHERE ... ORDER BY ..." tail, possibly empty. */
    public String toSql() {
        return (where == null ? "" : " WHERE " + where.toSql()) + orderBy;
    }

    public List<Object> getArgs() {
        return where == null ? new ArrayList<>() : where.getArgs();
    }
}
