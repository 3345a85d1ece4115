// Stand-in for the orman ORM's query builder: SELECT, INSERT, UPDATE and DELETE on an entity's table, with values as parameters.
package org.orman.mapper;

import org.orman.sql.Criterion;
import org.orman.sql.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelQuery {
    private final String verb;
    private Class<?> entity;
    private Criterion where;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private String order = "";
    private boolean count;

    private ModelQuery(String verb) {
        this.verb = verb;
    }

    public static ModelQuery select() {
        return new ModelQuery("SELECT");
    }

    public static ModelQuery insert() {
        return new ModelQuery("INSERT");
    }

    public static ModelQuery update() {
        return new ModelQuery("UPDATE");
    }

    public static ModelQuery delete() {
        return new ModelQuery("DELETE");
    }

    public ModelQuery from(Class<?> entity) {
        this.entity = entity;
        return this;
    }

    public ModelQuery where(Criterion criterion) {
        where = criterion;
        return this;
    }

    public ModelQuery set(Class<?> entity, String column, Object value) {
        values.put(column, value);
        return this;
    }

    public ModelQuery count() {
        count = true;
        return this;
    }

    /** Each item is "+Entity.field" (ascending) or "-Entity.field"; a name that is no field is taken as a column. */
    public ModelQuery orderBy(String... items) {
        for (String item : items) {
            boolean desc = item.startsWith("-");
            String name = item.replaceFirst("^[+-]", "");
            name = name.substring(name.lastIndexOf('.') + 1);
            for (Field f : Model.columns(entity)) {
                if (f.getName().equals(name)) {
                    name = Model.column(f);
                }
            }
            order += (order.isEmpty() ? " ORDER BY " : ", ") + name + (desc ? " DESC" : " ASC");
        }
        return this;
    }

    public Query getQuery() {
        String table = Model.table(entity);
        List<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder();
        if (verb.equals("INSERT")) {
            StringBuilder marks = new StringBuilder();
            for (String column : values.keySet()) {
                sql.append(sql.length() > 0 ? ", " : "").append(column);
                marks.append(marks.length() > 0 ? ", ?" : "?");
            }
            args.addAll(values.values());
            return new Query(entity, "INSERT INTO " + table + " (" + sql + ") VALUES (" + marks + ")", args.toArray());
        }
        if (verb.equals("UPDATE")) {
            for (String column : values.keySet()) {
                sql.append(sql.length() > 0 ? ", " : "UPDATE " + table + " SET ").append(column).append(" = ?");
            }
            args.addAll(values.values());
        } else if (verb.equals("DELETE")) {
            sql.append("DELETE FROM ").append(table);
        } else {
            sql.append(count ? "SELECT COUNT(*) FROM " : "SELECT * FROM ").append(table);
        }
        if (where != null) {
            sql.append(" WHERE ").append(where.getSql());
            args.addAll(where.getArgs());
        }
        return new Query(entity, sql.append(verb.equals("SELECT") ? order : "").toString(), args.toArray());
    }
}
