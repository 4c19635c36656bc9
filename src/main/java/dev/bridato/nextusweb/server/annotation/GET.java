/*
 * Runtime-visible method annotation that AnnotationScanner reads to register a GET route at path
 * value().
 */
package dev.bridato.nextusweb.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface GET {
    String value();
}
