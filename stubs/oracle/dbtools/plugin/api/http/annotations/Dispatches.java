/*
 * Stand-in for the REST host's plug-in API: the path templates a servlet serves.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Dispatches {
    PathTemplate[] value();
}
