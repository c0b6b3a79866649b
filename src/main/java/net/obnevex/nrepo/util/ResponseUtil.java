package net.obnevex.nrepo.util;

import jakarta.servlet.http.HttpServletResponse;

public class ResponseUtil {
    public static void addVaryFieldName(HttpServletResponse response, String s) {
        //not supported yet
    }
}
