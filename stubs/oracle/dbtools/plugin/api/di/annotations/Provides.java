/*
 * Stand-in for the REST host's plug-in API: marks a class that the host creates and hands in.
 */
package oracle.dbtools.plugin.api.di.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Provides {
}
