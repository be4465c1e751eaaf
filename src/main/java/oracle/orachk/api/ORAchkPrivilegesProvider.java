/*
 * Registers a single privilege, 'oracle.orachk.api', tied to the 'ORAchk Admin' role, and answers
 * privilege lookups from that set; ORAchkServlet requires this same privilege name.
 */
package oracle.orachk.api;

import javax.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

@SuppressWarnings({"unused", "WeakerAccess"})
@Provides
public class ORAchkPrivilegesProvider implements HasPrivileges {

    public static final String ORACHK_PRIVILEGE = "oracle.orachk.api";
    static final String ORACHK_ROLE = "ORAchk Admin";

    private final PrivilegeSet privilegeSet;

    @Inject
    ORAchkPrivilegesProvider(PrivilegeSets sets) {
        // The set is built once from the injected PrivilegeSets and kept for every later lookup.
        privilegeSet = sets.builder()
                .add(ORACHK_PRIVILEGE, ORACHK_ROLE)
                .build();
    }

    @Override
    public Privilege privilege(String name) {
        return privilegeSet.privilege(name);
    }
}
