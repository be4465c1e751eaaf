/*
 * Stand-in for the REST host's plug-in API: builds the privilege sets that plug-ins declare.
 */
package oracle.dbtools.plugin.api.security;

import java.util.LinkedHashMap;
import java.util.Map;

public class PrivilegeSets {

    public Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Map<String, String> roles = new LinkedHashMap<>();

        public Builder add(String name, String role) {
            roles.put(name, role);
            return this;
        }

        public PrivilegeSet build() {
            return new PrivilegeSet(roles);
        }
    }
}
