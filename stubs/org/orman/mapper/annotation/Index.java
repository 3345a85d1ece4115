// Stand-in for the orman ORM's @Index annotation.
package org.orman.mapper.annotation;

import org.orman.sql.IndexType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Index {
    String name() default "";

    IndexType type() default IndexType.BTREE;
}
