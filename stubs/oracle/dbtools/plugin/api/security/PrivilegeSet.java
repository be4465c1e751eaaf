/*
 * Stand-in for the REST host's plug-in API: the privileges added to a set, each with its role,
 * given back by name.
 */
package oracle.dbtools.plugin.api.security;

import java.lang.annotation.Annotation;
import java.util.Map;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

public class PrivilegeSet {
    private final Map<String, String> roles;

    PrivilegeSet(Map<String, String> roles) {
        this.roles = Map.copyOf(roles);
    }

    /** The privilege of that name, or null when the set has none. */
    public Privilege privilege(String name) {
        String role = roles.get(name);
        return role == null ? null : new Entry(name, role);
    }

    private record Entry(String name, String role) implements Privilege {
        @Override
        public Class<? extends Annotation> annotationType() {
            return Privilege.class;
        }
    }
}
