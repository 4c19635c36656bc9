/*
 * Runtime-visible class annotation whose value() AnnotationScanner prepends to every route path in
 * the class; empty means none.
 */
package dev.bridato.nextusweb.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Controller {
    String value() default "";
}
