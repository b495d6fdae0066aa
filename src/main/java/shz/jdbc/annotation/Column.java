/*
 * Runtime field annotation carrying a column name, empty unless set, and an exist flag that
 * defaults to true.
 */
package shz.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类 描 述：字段名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
  String name() default "";

  boolean exist() default true;
}
