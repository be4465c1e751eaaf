/*
 * Stand-in for the REST host's plug-in API: the privilege a servlet's callers need.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresPrivilege {
    String value();
}
