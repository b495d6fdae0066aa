/*
 * Runtime field annotation holding two strings: value defaults to "0" and delVal to "1".
 */
package shz.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Logic {
  String value() default "0";

  String delVal() default "1";
}
