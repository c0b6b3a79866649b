package net.obnevex.nrepo.util;

import jakarta.servlet.http.HttpServletResponse;

public class ResponseUtil {
    /**
     * Adds the field name to the Vary header unless it, or "*", is there already.
     */
    public static void addVaryFieldName(HttpServletResponse response, String s) {
        for (String vary : response.getHeaders("Vary")) {
            for (String name : vary.split(",")) {
                if (name.trim().equalsIgnoreCase(s) || name.trim().equals("*")) {
                    return;
                }
            }
        }
        response.addHeader("Vary", s);
    }
}
