// Stand-in for the orman ORM's built statement: SQL text, its parameters and the entity it reads or writes.
package org.orman.sql;

public class Query {
    public final Class<?> entity;
    public final String sql;
    public final Object[] args;

    public Query(Class<?> entity, String sql, Object[] args) {
        this.entity = entity;
        this.sql = sql;
        this.args = args;
    }
}
