/*
 * Turns annotated methods of a controller object into router handlers. register reads an optional
 * class-level path prefix, then for each method declared on the controller's own class picks one
 * route annotation and checks the signature. It binds a method handle to the instance and
 * registers a lambda wrapping that handle under the combined path.
 */
package dev.bridato.nextusweb.server.annotation;

import dev.bridato.nextusweb.server.router.Request;
import dev.bridato.nextusweb.server.router.Response;
import dev.bridato.nextusweb.server.router.Router;

import io.netty.handler.codec.http.HttpMethod;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public final class AnnotationScanner {
    /**
     * unreflect accepts non-public controller methods only because setAccessible(true) is called
     * first, which lets this lookup skip access checks.
     */
    private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();
    private static final MethodType HANDLER_TYPE = MethodType.methodType(void.class, Request.class, Response.class);

    private AnnotationScanner() {}

    /**
     * Registration is not all-or-nothing: a failing method aborts the loop, and routes from
     * earlier methods stay registered, in getDeclaredMethods' unspecified order.
     */
    public static void register(Router router, Object controller) {
        Class<?> clazz = controller.getClass();

        Controller ctrlAnno = clazz.getAnnotation(Controller.class);
        String prefix = "";

        if (ctrlAnno != null) {
            prefix = normalizePrefix(ctrlAnno.value());
        }

        for (Method m : clazz.getDeclaredMethods()) {
            RouteInfo info = extractRoute(m);
            if (info == null) continue;

            validateSignature(m);

            try {
                m.setAccessible(true);

                // bindTo fixes the controller as receiver, so the handle takes just the two
                // handler arguments.
                MethodHandle mh = LOOKUP.unreflect(m).bindTo(controller);

                Router.Handler handler = (req, res) -> {
                    try {
                        // invokeExact needs the call-site type (Request, Response)void, which
                        // the lambda's parameter types already give
                        mh.invokeExact(req, res);
                    } catch (Throwable t) {
                        // Exceptions pass through unchanged, which requires Router.Handler to
                        // allow Exception; Errors and other Throwables are wrapped in
                        // RuntimeException.
                        if (t instanceof Exception e) throw e;
                        throw new RuntimeException(t);
                    }
                };

                // Example: @Controller("api") with @GET("users") gives "/api" + "/users" =
                // "/api/users".
                String fullPath = prefix + normalizePath(info.path());

                router.register(HttpMethod.valueOf(info.method()), fullPath, handler);

                // Pads the method to 6 and the path to 30 characters so log lines align.
                System.out.printf("Registered: %-6s %-30s -> %s.%s%n",
                        info.method(), fullPath, clazz.getSimpleName(), m.getName());

            } catch (IllegalAccessException e) {
                throw new RuntimeException("Could not register method: " + m, e);
            }
        }
    }

    /**
     * Adds a missing leading slash, so "api" becomes "/api"; null or empty yields no prefix.
     */
    private static String normalizePrefix(String p) {
        if (p == null || p.isEmpty()) return "";
        return p.startsWith("/") ? p : "/" + p;
    }

    /**
     * Only the first annotation found counts, in the order Route, GET, POST, PUT, DELETE, PATCH,
     * CUSTOM, so a method with both GET and POST registers as GET. Null means no route, and
     * register skips it.
     */
    private static RouteInfo extractRoute(Method m) {
        Route r = m.getAnnotation(Route.class);
        if (r != null) return new RouteInfo(r.method(), r.path());

        GET get = m.getAnnotation(GET.class);
        if (get != null) return new RouteInfo("GET", get.value());

        POST post = m.getAnnotation(POST.class);
        if (post != null) return new RouteInfo("POST", post.value());

        PUT put = m.getAnnotation(PUT.class);
        if (put != null) return new RouteInfo("PUT", put.value());

        DELETE del = m.getAnnotation(DELETE.class);
        if (del != null) return new RouteInfo("DELETE", del.value());

        PATCH patch = m.getAnnotation(PATCH.class);
        if (patch != null) return new RouteInfo("PATCH", patch.value());

        CUSTOM custom = m.getAnnotation(CUSTOM.class);
        if (custom != null) return new RouteInfo(custom.method(), custom.value());

        return null;
    }

    /**
     * Types must be exactly Request, Response and void, not subclasses, so the bound handle fits
     * the lambda's invokeExact call.
     */
    private static void validateSignature(Method m) {
        Class<?>[] params = m.getParameterTypes();

        if (params.length != 2
                || params[0] != Request.class
                || params[1] != Response.class) {

            throw new IllegalArgumentException(
                    "Handler-Methode " + m + " muss Signatur (Request, Response) haben");
        }

        if (m.getReturnType() != void.class) {
            throw new IllegalArgumentException(
                    "Handler-Methode " + m + " muss void zurückgeben");
        }
    }

    private static String normalizePath(String p) {
        if (p == null || p.isEmpty()) return "";
        return p.startsWith("/") ? p : "/" + p;
    }

    private record RouteInfo(String method, String path) {}
}
