/*
 * Stand-in for the REST host's plug-in API: the host's path templates, handed in to a servlet.
 */
package oracle.dbtools.plugin.api.routes;

public interface PathTemplates {
}
