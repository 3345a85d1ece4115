// Stand-in for the orman ORM's condition builder on column names; values go in as parameters.
package org.orman.sql;

public class C {
    public static Criterion eq(String column, Object value) {
        if (value == null) {
            return new Criterion(column + " IS NULL");
        }
        Criterion c = new Criterion(column + " = ?");
        c.args.add(value);
        return c;
    }

    public static Criterion and(Criterion... criteria) {
        return join(" AND ", criteria);
    }

    public static Criterion or(Criterion... criteria) {
        return join(" OR ", criteria);
    }

    private static Criterion join(String op, Criterion[] criteria) {
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < criteria.length; i++) {
            sql.append(i > 0 ? op : "").append(criteria[i].sql);
        }
        Criterion c = new Criterion(sql.append(")").toString());
        for (Criterion each : criteria) {
            c.args.addAll(each.args);
        }
        return c;
    }
}
