// Stand-in for the orman ORM's WHERE condition: an SQL fragment with its values as parameters.
package org.orman.sql;

import java.util.ArrayList;
import java.util.List;

public class Criterion {
    final String sql;
    final List<Object> args = new ArrayList<Object>();

    Criterion(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getArgs() {
        return args;
    }
}
