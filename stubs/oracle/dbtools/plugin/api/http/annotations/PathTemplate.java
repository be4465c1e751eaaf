/*
 * Stand-in for the REST host's plug-in API: one path template and the HTTP methods it takes.
 */
package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PathTemplate {
    String value();

    String[] methods();
}
