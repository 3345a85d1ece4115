// Stand-in for the orman ORM's index kinds (SQLite builds every index as a B-tree).
package org.orman.sql;

public enum IndexType {
    BTREE, HASH
}
