// Stand-in replacement for xUtils 2's DbUtils (SQLite entity storage), written for this project.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.Callable;

/**
 * A table is a class with @Table; its columns are its fields with @Column or @Id. An int or long
 * @Id is INTEGER PRIMARY KEY AUTOINCREMENT and is left out of inserts.
 */
public class DbUtils {
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private static final String TAG = "DbUtils";

    private final SQLiteDatabase db;
    private boolean allowTransaction;
    private boolean debug;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens (or creates) the app's database; an older non-zero stored version calls onUpgrade. */
    public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
        // Each call opens a new instance, unlike xUtils, which keeps one DbUtils per database name
        // and hands it back again.
        DbUtils utils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
        int old = utils.db.getVersion();
        // A changed version with no listener leaves the tables as they are, unlike xUtils, which
        // drops them. A lower version skips onUpgrade here, while xUtils calls it on any change of
        // version.
        if (old != 0 && old < dbVersion && listener != null) {
            listener.onUpgrade(utils, old, dbVersion);
        }
        utils.db.setVersion(dbVersion);
        return utils;
    }

    /** When true, each write runs in a transaction. */
    public void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    /** When true, each SQL statement is logged. */
    public void configDebug(boolean debug) {
        this.debug = debug;
    }

    /** Inserts a new row at each call, creating the table when missing; the id is not written back. */
    public void save(Object entity) throws DbException {
        run(allowTransaction, () -> {
            Class<?> type = entity.getClass();
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner definitions = new StringJoiner(", ");
            List<Object> args = new ArrayList<>();
            for (Field f : columns(type)) {
                boolean autoId = isAutoId(f);
                definitions.add(q(column(f)) + " " + sqlType(f.getType()) + (autoId ? " PRIMARY KEY AUTOINCREMENT" : ""));
                if (!autoId) {
                    columns.add(q(column(f)));
                    args.add(f.get(entity));
                }
            }
            exec("CREATE TABLE IF NOT EXISTS " + q(table(type)) + " (" + definitions + ")", new ArrayList<>());
            return exec("INSERT INTO " + q(table(type)) + " (" + columns + ") VALUES ("
                    + String.join(", ", Collections.nCopies(args.size(), "?")) + ")", args);
        });
    }

    /** The matching rows, or null while the table does not exist. */
    public <T> List<T> findAll(Selector selector) throws DbException {
        return select(selector, "");
    }

    /** The first matching row, or null. */
    public <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = select(selector, " LIMIT 1");
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /** Updates the given columns of the row with the entity's id. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        run(allowTransaction, () -> {
            StringJoiner sets = new StringJoiner(", ");
            List<Object> args = new ArrayList<>();
            for (Field f : columns(entity.getClass())) {
                // With no column names the SET list stays empty, so the statement fails as a
                // DbException, unlike xUtils, which then updates every column.
                if (Arrays.asList(updateColumnNames).contains(column(f))) {
                    sets.add(q(column(f)) + " = ?");
                    args.add(f.get(entity));
                }
            }
            Field id = id(entity.getClass());
            args.add(id.get(entity));
            return exec("UPDATE " + q(table(entity.getClass())) + " SET " + sets + " WHERE " + q(column(id)) + " = ?", args);
        });
    }

    /** Deletes the rows that match; nothing while the table does not exist. */
    public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
        run(allowTransaction, () -> tableExists(entityType)
                ? exec("DELETE FROM " + q(table(entityType)) + " WHERE " + where.toSql(), where.getArgs()) : null);
    }

    /** Deletes each entity's row by its id. */
    public void deleteAll(List<?> entities) throws DbException {
        if (entities == null) {
            return;
        }
        run(allowTransaction, () -> {
            for (Object entity : entities) {
                Field id = id(entity.getClass());
                exec("DELETE FROM " + q(table(entity.getClass())) + " WHERE " + q(column(id)) + " = ?",
                        Collections.singletonList(id.get(entity)));
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> select(Selector selector, String limit) throws DbException {
        return run(false, () -> {
            Class<?> type = selector.getEntityType();
            if (!tableExists(type)) {
                return null;
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<T> rows = new ArrayList<>();
            try (Cursor c = query("SELECT * FROM " + q(table(type)) + selector.toSql() + limit, selector.getArgs())) {
                while (c.moveToNext()) {
                    Object entity = constructor.newInstance();
                    for (Field f : columns(type)) {
                        read(c, c.getColumnIndexOrThrow(column(f)), f, entity);
                    }
                    rows.add((T) entity);
                }
            }
            return rows;
        });
    }

    private static void read(Cursor c, int i, Field f, Object entity) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (t == int.class) {
            f.setInt(entity, c.getInt(i));
        } else if (t == long.class) {
            f.setLong(entity, c.getLong(i));
        } else if (t == boolean.class) {
            f.setBoolean(entity, c.getInt(i) != 0);
        } else if (t == float.class) {
            f.setFloat(entity, c.getFloat(i));
        } else if (t == double.class) {
            f.setDouble(entity, c.getDouble(i));
        } else {
            f.set(entity, c.getString(i));
        }
    }

    /** Runs work, in a transaction when tx is true, turning any failure into a DbException. */
    private <T> T run(boolean tx, Callable<T> work) throws DbException {
        try {
            if (!tx) {
                return work.call();
            }
            db.beginTransaction();
            try {
                T result = work.call();
                db.setTransactionSuccessful();
                return result;
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private Void exec(String sql, List<Object> args) {
        log(sql);
        db.execSQL(sql, args.toArray());
        return null;
    }

    private Cursor query(String sql, List<Object> args) {
        log(sql);
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = String.valueOf(args.get(i));
        }
        return db.rawQuery(sql, strings);
    }

    private void log(String sql) {
        if (debug) {
            Log.d(TAG, sql);
        }
    }

    private boolean tableExists(Class<?> type) {
        try (Cursor c = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                Collections.singletonList(table(type)))) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }

    private static String table(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(Id.class)) {
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    private static Field id(Class<?> type) throws DbException {
        for (Field f : columns(type)) {
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
        }
        throw new DbException("no @Id in " + type.getName());
    }

    private static String column(Field f) {
        Id id = f.getAnnotation(Id.class);
        return id != null ? id.column() : f.getAnnotation(Column.class).column();
    }

    private static boolean isAutoId(Field f) {
        return f.isAnnotationPresent(Id.class) && (f.getType() == int.class || f.getType() == long.class);
    }

    private static String sqlType(Class<?> t) {
        return t == int.class || t == long.class || t == boolean.class ? "INTEGER"
                : t == float.class || t == double.class ? "REAL" : "TEXT";
    }

    private static String q(String name) {
        return "\"" + name + "\"";
    }
}
