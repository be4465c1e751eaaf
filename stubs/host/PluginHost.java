/*
 * Stand-in for the REST host that loads the ORAchk plug-in: it creates the privileges provider and
 * the servlet through their @Inject constructors, prints the privilege that the servlet requires,
 * and serves the servlet's path template under /ords on 127.0.0.1 with Jetty. The host's sign-in
 * is not rebuilt. Start it from the folder the host runs in (wallet_jars/, lib/jhome.dat).
 */
package host;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;

import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;
import oracle.orachk.api.ORAchkPrivilegesProvider;
import oracle.orachk.api.ORAchkServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class PluginHost {

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
    }

    /** Starts the host on 127.0.0.1 at the port given (0 picks a free one). */
    public static Server start(int port) throws Exception {
        HasPrivileges provider = inject(ORAchkPrivilegesProvider.class, new PrivilegeSets());
        HttpServlet servlet = inject(ORAchkServlet.class, new PathTemplates() { });

        Privilege privilege = provider.privilege(ORAchkServlet.class.getAnnotation(RequiresPrivilege.class).value());
        System.out.println("Privilege " + privilege.name() + " held by role " + privilege.role());

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        String path = ORAchkServlet.class.getAnnotation(Dispatches.class).value()[0].value();
        context.addServlet(new ServletHolder(servlet), "/" + path);
        server.setHandler(context);
        server.start();
        return server;
    }

    private static <T> T inject(Class<T> type, Object dependency) throws ReflectiveOperationException {
        Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .filter(c -> c.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
        constructor.setAccessible(true);
        return type.cast(constructor.newInstance(dependency));
    }
}
