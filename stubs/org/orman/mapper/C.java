// Stand-in for the orman ORM's entity-side condition builder; entities here name their columns, so it builds the same conditions as org.orman.sql.C.
package org.orman.mapper;

public class C extends org.orman.sql.C {
}
