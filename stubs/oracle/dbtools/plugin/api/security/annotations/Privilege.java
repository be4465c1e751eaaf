/*
 * Stand-in for the REST host's plug-in API: a privilege with the role that holds it.
 */
package oracle.dbtools.plugin.api.security.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Privilege {
    String name();

    String role();
}
