package dev.bridato.nextusweb.server.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Route with an explicit HTTP method name and a path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Route {
    // The method name is used as given, such as "POST" or a nonstandard one.
    String method();
    String path();
}
