// Stand-in for the orman ORM's Model: maps annotated entity classes to SQLite tables (made on first use) and rows to objects.
package org.orman.mapper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.orman.dbms.exception.QueryExecutionException;
import org.orman.mapper.annotation.Column;
import org.orman.mapper.annotation.Entity;
import org.orman.mapper.annotation.Exclude;
import org.orman.mapper.annotation.Index;
import org.orman.mapper.annotation.PrimaryKey;
import org.orman.sql.Query;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Model {
    private static SQLiteDatabase db;
    private static final Set<Class<?>> tables = new HashSet<Class<?>>();

    /** The app's database, with the entity's table and indexes made if missing. */
    static synchronized SQLiteDatabase db(Class<?> entity) {
        if (db == null) {
            try {
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                db = app.openOrCreateDatabase("orman.db", Context.MODE_PRIVATE, null);
            } catch (ReflectiveOperationException e) {
                throw new QueryExecutionException("no application to open the database: " + e);
            }
        }
        if (tables.add(entity)) {
            String table = table(entity);
            StringBuilder sql = new StringBuilder();
            for (Field f : columns(entity)) {
                String type = f.getAnnotation(Column.class).type();
                PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                sql.append(sql.length() > 0 ? ", " : "").append(column(f)).append(' ')
                        .append(type.isEmpty() || type.equalsIgnoreCase("String") ? (f.getType() == String.class || type.length() > 0 ? "TEXT" : "INTEGER") : type)
                        .append(pk == null ? "" : pk.autoIncrement() ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + sql + ")");
            for (Field f : columns(entity)) {
                Index index = f.getAnnotation(Index.class);
                if (index != null) {
                    String name = table + "_" + (index.name().isEmpty() ? column(f) : index.name());
                    db.execSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + column(f) + ")");
                }
            }
        }
        return db;
    }

    static String table(Class<?> entity) {
        Entity e = entity.getAnnotation(Entity.class);
        return e != null && !e.table().isEmpty() ? e.table() : entity.getSimpleName().toLowerCase();
    }

    static List<Field> columns(Class<?> entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : entity.getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class) && !f.isAnnotationPresent(Exclude.class) && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static String column(Field f) {
        String name = f.getAnnotation(Column.class).name();
        return name.isEmpty() ? f.getName() : name;
    }

    public static void execute(Query query) {
        try {
            db(query.entity).execSQL(query.sql, query.args);
        } catch (SQLException e) {
            throw new QueryExecutionException(e.getMessage());
        }
    }

    private static Cursor open(Query query) {
        String[] args = new String[query.args.length];
        for (int i = 0; i < args.length; i++) {
            Object v = query.args[i];
            args[i] = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(v);
        }
        try {
            return db(query.entity).rawQuery(query.sql, args);
        } catch (SQLException e) {
            throw new QueryExecutionException(e.getMessage());
        }
    }

    public static List fetchQuery(Query query, Class<?> entity) {
        List<Object> rows = new ArrayList<Object>();
        Cursor c = open(query);
        try {
            Constructor<?> make = entity.getDeclaredConstructor();
            make.setAccessible(true);
            while (c.moveToNext()) {
                Object row = make.newInstance();
                for (Field f : columns(entity)) {
                    int i = c.getColumnIndex(column(f));
                    if (i >= 0) {
                        read(c, i, f, row);
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new QueryExecutionException("cannot map a row to " + entity.getName() + ": " + e);
        } finally {
            c.close();
        }
        return rows;
    }

    private static void read(Cursor c, int i, Field f, Object row) throws IllegalAccessException {
        Class<?> t = f.getType();
        Object v;
        if (c.isNull(i)) {
            v = null;
        } else if (t == int.class || t == Integer.class) {
            v = c.getInt(i);
        } else if (t == long.class || t == Long.class) {
            v = c.getLong(i);
        } else if (t == boolean.class || t == Boolean.class) {
            v = c.getInt(i) != 0;
        } else if (t == double.class || t == Double.class) {
            v = c.getDouble(i);
        } else {
            v = c.getString(i);
        }
        if (v != null || !t.isPrimitive()) {
            f.set(row, v);
        }
    }

    public static Object fetchSingle(Query query, Class<?> entity) {
        List rows = fetchQuery(query, entity);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row (for example a COUNT), or null when there is no row. */
    public static Object fetchSingleValue(Query query) {
        Cursor c = open(query);
        try {
            if (!c.moveToFirst() || c.isNull(0)) {
                return null;
            }
            return c.getType(0) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(0)
                    : c.getType(0) == Cursor.FIELD_TYPE_FLOAT ? (Object) c.getDouble(0) : c.getString(0);
        } finally {
            c.close();
        }
    }

    private Field primaryKey() {
        for (Field f : columns(getClass())) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        throw new QueryExecutionException(getClass().getName() + " has no primary key");
    }

    private Object value(Field f) {
        try {
            return f.get(this);
        } catch (IllegalAccessException e) {
            throw new QueryExecutionException(e.getMessage());
        }
    }

    /** Writes every column except an auto-increment key, then stores the new row id in that key. */
    public void insert() {
        ModelQuery q = ModelQuery.insert().from(getClass());
        Field auto = null;
        for (Field f : columns(getClass())) {
            PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
            if (pk != null && pk.autoIncrement()) {
                auto = f;
            } else {
                q.set(getClass(), column(f), value(f));
            }
        }
        Query query = q.getQuery();
        try {
            SQLiteStatement st = db(getClass()).compileStatement(query.sql);
            for (int i = 0; i < query.args.length; i++) {
                DatabaseUtils.bindObjectToProgram(st, i + 1, query.args[i]);
            }
            long id = st.executeInsert();
            st.close();
            if (auto != null) {
                auto.set(this, auto.getType() == String.class ? String.valueOf(id)
                        : auto.getType() == long.class || auto.getType() == Long.class ? (Object) id : (Object) (int) id);
            }
        } catch (SQLException | IllegalAccessException e) {
            throw new QueryExecutionException(e.getMessage());
        }
    }

    /** Rewrites every other column of the row with this object's key. */
    public void update() {
        Field key = primaryKey();
        ModelQuery q = ModelQuery.update().from(getClass()).where(C.eq(column(key), value(key)));
        for (Field f : columns(getClass())) {
            if (f != key) {
                q.set(getClass(), column(f), value(f));
            }
        }
        execute(q.getQuery());
    }

    public void delete() {
        Field key = primaryKey();
        execute(ModelQuery.delete().from(getClass()).where(C.eq(column(key), value(key))).getQuery());
    }

    public int countAll() {
        return ((Long) fetchSingleValue(ModelQuery.select().from(getClass()).count().getQuery())).intValue();
    }
}
