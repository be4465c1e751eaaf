/*
 * Stand-in for the REST host's plug-in API: a provider of privileges, looked up by name.
 */
package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

public interface HasPrivileges {
    Privilege privilege(String name);
}
