// Stand-in for the orman ORM's query failure: SQLite refused a statement.
package org.orman.dbms.exception;

public class QueryExecutionException extends RuntimeException {
    public QueryExecutionException(String message) {
        super(message);
    }
}
