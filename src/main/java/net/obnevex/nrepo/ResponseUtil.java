package net.obnevex.nrepo;

import jakarta.servlet.http.HttpServletResponse;

/**
 * The response and field name are never read, so no Vary header is added.
 */
public class ResponseUtil {

    /**
     * Currently does nothing.
     *
     * @param response servlet response
     * @param fieldName header field name
     */
    public static void addVaryFieldName(HttpServletResponse response, String fieldName) {
    }
}
