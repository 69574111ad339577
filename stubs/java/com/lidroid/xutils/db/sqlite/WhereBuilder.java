// Stand-in replacement for xUtils 2's WhereBuilder, written for this project.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Conditions joined with AND; every value becomes a ? bind parameter. */
public class WhereBuilder {
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> args = new ArrayList<>();

    private WhereBuilder() {
    }

    /** op is a comparison such as "=", or "in" with an array of values. */
    public static WhereBuilder b(String column, String op, Object value) {
        // Only one condition here; xUtils adds more with and() and or().
        WhereBuilder where = new WhereBuilder();
        if ("in".equalsIgnoreCase(op)) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                where.args.add(Array.get(value, i));
            }
            where.conditions.add("\"" + column + "\" IN (" + String.join(",", Collections.nCopies(n, "?")) + ")");
        } else {
            where.args.add(value);
            where.conditions.add("\"" + column + "\" " + op + " ?");
        }
        return where;
    }

    public String toSql() {
        return String.join(" AND ", conditions);
    }

    public List<Object> getArgs() {
        return args;
    }
}
