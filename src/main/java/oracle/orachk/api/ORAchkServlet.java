package oracle.orachk.api;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * This class serves the servlet requests sent by user for ORAchk related operations
 * Methods defined in this class are :
 * doGet(HttpServletRequest, HttpServletResponse)
 *doPost(HttpServletRequest, HttpServletResponse)
 *
 */

@Dispatches({
                @PathTemplate(value = "tfaml/orachk/*", methods = "GET"),
        })
@Provides
@RequiresPrivilege("oracle.orachk.api")
public class ORAchkServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final PathTemplates pathTemplates;

    @Inject
    public ORAchkServlet(PathTemplates pathTemplates) {
        this.pathTemplates = pathTemplates;
    }

    /**
     * This method processes the user request and corrusponding
     * information is sent back to the caller.
     * Currently, this API only supports GET operations.
     *
     * @param request  This is the parameter for the HTTP request object
     * @param response This parameter would be used to respond the client
     */

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        boolean isValid = true;

        if (isValid) {
            ORAchkRequestController.processURI(request, response);
        }
    }

    /**
     * This method processes POST request and calls doGET method.
     *
     * @param request  This is the parameter for the HTTP request object
     * @param response This parameter would be used to respond the client
     */

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }
}
