/*
 * Annotation for types, kept at run time, carrying a schema and a name that are both empty unless
 * set.
 */
package shz.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类 描 述：数据库表注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
  String schem() default "";

  String name() default "";
}
