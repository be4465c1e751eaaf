package oracle.orachk.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class processes the requests sent by user and calls the corresponding functions
 * Methods defined in this class are :
 * processURI(HttpServletRequest httpReq, HttpServletResponse httpResp)
 *
 */

public class ORAchkRequestController {


    /**
     * This method gets called every time a client request is received. It extracts
     * the URI and calls the internal method to process the same.
     *
     * @param httpReq  This parameter would be used to get the "REST endpoint"
     * @param httpResp This parameter would be used to respond the client with status information.
     */

    public static void processURI(HttpServletRequest httpReq, HttpServletResponse httpResp) {
        String uri = httpReq.getRequestURI();
        String api = null;
        String contextPath = "tfaml/orachk/";

        if (uri != null) {
            String[] value = uri.split(contextPath);
            if (value.length > 1) {
                api = value[1].trim();
            }
        }
        ORAchkRequestHandler.processRequest(api, httpReq, httpResp);
    }

}
