/*
 * Describes an authenticated identity by id, roles and claims; roles and claims default to empty,
 * and of builds an implementation holding an id and roles.
 */
package dev.bridato.nextusweb.server.auth;

import java.util.Map;
import java.util.Set;

public interface Principal {

    String id();

    default Set<String> roles() {
        return Set.of();
    }

    default boolean hasRole(String role) {
        return roles().contains(role);
    }

    default Map<String, Object> claims() {
        return Map.of();
    }

    static Principal of(String id) {
        return of(id, Set.of());
    }

    static Principal of(String id, Set<String> roles) {
        // Set.copyOf takes an immutable snapshot, so later changes to the caller's set do not
        // alter roles; it rejects null elements.
        Set<String> copy = Set.copyOf(roles);
        return new Principal() {
            @Override public String id() { return id; }
            @Override public Set<String> roles() { return copy; }
            @Override public String toString() { return "Principal[id=" + id + ", roles=" + copy + "]"; }
        };
    }
}
